package com.evvirex.sdk.http;

import java.net.URL;

/**
 * Data object for transferring the gathered metrics from the instrumentation
 * to the monitor.
 */
public final class RequestMetrics {
  /**
   * Package-private so the instrumentation classes write these fields directly.
   */
  @SuppressWarnings("checkstyle:visibilitymodifier")
  URL url;
  @SuppressWarnings("checkstyle:visibilitymodifier")
  String method;
  /**
   * -1 means unknown. When set by the connection wrapper, it already includes the header size.
   */
  @SuppressWarnings("checkstyle:visibilitymodifier")
  int contentLength = -1;
  /**
   * 0 means not yet recorded; the mark methods treat 0 as unset.
   */
  @SuppressWarnings("checkstyle:visibilitymodifier")
  long requestStartMillis = 0;
  @SuppressWarnings("checkstyle:visibilitymodifier")
  long responseEndMillis = 0;
  @SuppressWarnings("checkstyle:visibilitymodifier")
  long endMillis = 0;
  @SuppressWarnings("checkstyle:visibilitymodifier")
  int responseCode = 0;
  @SuppressWarnings("checkstyle:visibilitymodifier")
  ResultStatus error;
  private long bytesSent;
  @SuppressWarnings("checkstyle:visibilitymodifier")
  long headerBytesReceived;
  /**
   * Set when times came from response headers, so the mark methods do not overwrite them.
   */
  @SuppressWarnings("checkstyle:visibilitymodifier")
  boolean responseEndRecorded = false;
  @SuppressWarnings("checkstyle:visibilitymodifier")
  boolean requestStartRecorded = false;
  /**
   * Guards the listener so each instance is reported at most once.
   */
  @SuppressWarnings("checkstyle:visibilitymodifier")
  boolean reported = false;

  /**
   * @return The URL for which this data object was built.
   */
  public final URL getUrl() {
    return url;
  }

  /**
   * @return The HTTP method for which this data object was built.
   */
  public final String getMethod() {
    return method;
  }

  /**
   * @return The HTTP response code received, or 0 if none was recorded.
   */
  public final int getResponseCode() {
    return responseCode;
  }

  /**
   * @return The resultstatus for the instance. If null then there is no error status
   * currently available.
   */
  public final ResultStatus getError() {
    return error;
  }

  /**
   * @return The amount of bytes sent thus far.
   */
  public final long getBytesSent() {
    return this.bytesSent;
  }

  /**
   * @return The full size of the response. This is the content length plus header size when the content length is known,
   * otherwise the counted received bytes.
   */
  public final long getResponseSize() {
    // Example: a 1000-byte body with 200 characters of header text was stored as 1200 and is
    // returned as is.
    if (contentLength != -1) {
      return contentLength;
    } else {
      return headerBytesReceived;
    }
  }

  /**
   * @return Time at which the request was first started, in milliseconds from the Epoch.
   */
  public final long getRequestStartMillis() {
    return requestStartMillis;
  }

  /**
   * @return The time it took to get a response (measured in milliseconds since the request started).
   */
  public final long getResponseTime() {
    // Meaningful only once both ends are set. Example: start 1000 and response end 1250 give 250.
    return responseEndMillis - requestStartMillis;
  }

  /**
   * @return The time it took to get a full response.
   */
  public final long getTotalTime() {
    // Falls back to the response end when markEnd() never ran. Example: start 1000, response 1250,
    // end 1400 give 400; with end 0 it gives 250.
    return ((endMillis != 0) ? endMillis : responseEndMillis) - requestStartMillis;
  }

  /**
   * Starts a new transaction "timer"
   */
  public final void markRequestStart() {
    // The first call wins, and a start time taken from headers is kept.
    if (!requestStartRecorded && (requestStartMillis == 0)) {
      requestStartMillis = System.currentTimeMillis();
    }
  }

  /**
   * Records the time the response was received
   */
  public final void markResponseEnd() {
    if (!responseEndRecorded && (responseEndMillis == 0)) {
      responseEndMillis = System.currentTimeMillis();
    }
  }

  /**
   * Ends a transaction "timer"
   */
  public final void markEnd() {
    // Only the first call counts, so repeated disconnects do not move the end.
    if (endMillis == 0) {
      endMillis = System.currentTimeMillis();
    }
  }

  final void addBytesSent(long bytes) {
    this.bytesSent += bytes;
  }

  final void addHeaderBytesReceived(long bytes) {
    this.headerBytesReceived += bytes;
  }

  /**
   * Gets a simple string representation of the state of all recorded metrics.
   */
  @Override
  public final String toString() {
    return String.format("%s %s httpResponse=%d error=(%s) sent=%d received=%d responseTime=%d totalTime=%d", method, url, responseCode, error,
        bytesSent,
        getResponseSize(), getResponseTime(), getTotalTime());
  }
}
