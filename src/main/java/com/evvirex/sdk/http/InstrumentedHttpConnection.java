package com.evvirex.sdk.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.Map;

/**
 * Instruments Java's HTTP connection handling for metrics monitoring. It does this by wrapping an existing connection.
 */
public final class InstrumentedHttpConnection extends HttpURLConnection {

  /**
   * Every override forwards to this connection. The superclass state is only initialized with the
   * URL.
   */
  protected HttpURLConnection delegate;

  private RequestMetrics metrics;
  /**
   * The two flags make recording run at most once per connection, however many getters the app
   * calls.
   */
  private boolean responseRecorded;
  private boolean requestRecorded;
  private ProcessorProvider.MetricsListener listener;

  public InstrumentedHttpConnection(HttpURLConnection delegate, ProcessorProvider.MetricsListener listener) {
    super(delegate.getURL());
    this.metrics = new RequestMetrics();
    this.responseRecorded = false;
    this.requestRecorded = false;
    this.delegate = delegate;
    this.listener = listener;
  }

  private void recordRequest() {
    try {
      if (!requestRecorded) {
        requestRecorded = true;
        // indicates the transaction start to the monitor
        metrics.markRequestStart();
        metrics.method = delegate.getRequestMethod();
        metrics.url = delegate.getURL();
        Map headers = delegate.getRequestProperties();
        metrics.addBytesSent(metrics.method.length() + metrics.url.toExternalForm().length() + headers.toString().length());
      }
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable t) {
      // nothing to do here - this SDK should stay as quiet as possible and not propagate misbehavior to the monitored apps
    }
  }

  /**
   * Shares responseRecorded with recordResponse(), so whichever runs first decides the outcome. A
   * failure always reports, since the request cannot complete.
   */
  private void recordFailure(Throwable failure) {
    try {
      if (!responseRecorded) {
        responseRecorded = true;
        metrics.markResponseEnd();
        try {
          metrics.responseCode = delegate.getResponseCode();
        } catch (IOException e) {
          // An unreadable code becomes 0, which is below 400, so the exception is kept as the
          // error.
          metrics.responseCode = 0;
        }
        // Example: a 404 leaves error null, while 0 or 200 records the exception.
        if (metrics.responseCode < 400) {
          /* only record failure if the request would have gone through otherwise.
           * if someone has explicitly returned 4XX or 5XX then don't handle this
           * failure as a failure since it's been handled nicely.
           */
          metrics.error = ResultStatus.fromThrowable(failure);
        }
        if (!metrics.reported) {
          listener.report(metrics);
          metrics.reported = true;
        }
      }
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable t) {
      // nothing to do here - this SDK should stay as quiet as possible and not propagate misbehavior to the monitored apps
    }
  }

  /**
   * Reports immediately only when Content-Length is known. Otherwise reporting waits for the
   * stream wrapper or disconnect().
   */
  private void recordResponse() {
    try {
      if (!responseRecorded) {
        responseRecorded = true;

        // end of the transaction - indicating the response has arrived to the monitor
        metrics.markResponseEnd();
        boolean report = false;
        Map headers = delegate.getHeaderFields();
        if (headers != null) {
          // Header size is the length of the map's text form, an estimate.
          int headerSize = headers.toString().length();
          int contentSize = delegate.getContentLength();
          if (contentSize != -1) {
            // Example: a 512-byte body with 180 characters of header text gives 692.
            metrics.contentLength = contentSize + headerSize;
            report = true;
          } else {
            metrics.headerBytesReceived = headerSize;
          }
          //honor the Android-specific headers for attaining request and response time (if present)
          long requestSent = delegate.getHeaderFieldDate("X-Android-Sent-Millis", 0);
          long responseReceived = delegate.getHeaderFieldDate("X-Android-Received-Millis", 0);
          if (requestSent != 0) {
            metrics.requestStartMillis = requestSent;
            metrics.requestStartRecorded = true; //consider this recorded (won't use directly recorded time if this is set)
          }
          if (responseReceived != 0) {
            metrics.responseEndMillis = responseReceived;
            metrics.responseEndRecorded = true; //consider this recorded (won't use directly recorded time if this is set)
          }
        }

        // Recorded even when not reporting yet, so a later report carries the code.
        try {
          int ret = delegate.getResponseCode();
          metrics.responseCode = ret;
        } catch (IOException e) {
          // swallow the exception as we want to quietly fail here
        }

        if (report) {
          if (!metrics.reported) {
            listener.report(metrics);
            metrics.reported = true;
          }
        }
      }
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable t) {
      // nothing to do here - this SDK should stay as quiet as possible and not propagate misbehavior to the monitored apps
    }
  }

  @Override
  public final void connect() throws IOException {
    recordRequest();
    try {
      // On failure the same exception is rethrown after recording, so the app sees exactly what
      // the delegate threw.
      delegate.connect();
    } catch (IOException e) {
      recordFailure(e);
      throw e;
    }
  }

  @Override
  public final boolean getAllowUserInteraction() {
    return delegate.getAllowUserInteraction();
  }

  @Override
  public final Object getContent() throws IOException {
    recordRequest();
    try {
      Object ret = delegate.getContent();
      recordResponse();
      return ret;
    } catch (IOException e) {
      recordFailure(e);
      throw e;
    }
  }

  @Override
  public final Object getContent(Class[] types) throws IOException {
    recordRequest();
    try {
      Object ret = delegate.getContent(types);
      recordResponse();
      return ret;
    } catch (IOException e) {
      recordFailure(e);
      throw e;
    }
  }

  /**
   * Any response getter implicitly performs the request, so the start is marked before the call
   * and the response after it.
   */
  @Override
  public final String getContentEncoding() {
    recordRequest();
    String ret = delegate.getContentEncoding();
    recordResponse();
    return ret;
  }

  @Override
  public final int getContentLength() {
    // do a direct call so no monitor measurement here
    return delegate.getContentLength();
  }

  @Override
  public final String getContentType() {
    recordRequest();
    String ret = delegate.getContentType();
    recordResponse();
    return ret;
  }

  @Override
  public final long getDate() {
    return delegate.getDate();
  }

  @Override
  public final boolean getDefaultUseCaches() {
    return delegate.getDefaultUseCaches();
  }

  @Override
  public final boolean getDoInput() {
    return delegate.getDoInput();
  }

  @Override
  public final boolean getDoOutput() {
    return delegate.getDoOutput();
  }

  @Override
  public final long getExpiration() {
    return delegate.getExpiration();
  }

  @Override
  public final String getHeaderField(int pos) {
    recordRequest();
    String ret = delegate.getHeaderField(pos);
    recordResponse();
    return ret;
  }

  @Override
  public final Map getHeaderFields() {
    recordRequest();
    Map ret = delegate.getHeaderFields();
    recordResponse();
    return ret;
  }

  @Override
  public final Map getRequestProperties() {
    return delegate.getRequestProperties();
  }

  @Override
  public final void addRequestProperty(String field, String newValue) {
    delegate.addRequestProperty(field, newValue);
  }

  @Override
  public final String getHeaderField(String key) {
    recordRequest();
    String ret = delegate.getHeaderField(key);
    recordResponse();
    return ret;
  }

  @Override
  public final long getHeaderFieldDate(String field, long defaultValue) {
    recordRequest();
    long ret = delegate.getHeaderFieldDate(field, defaultValue);
    recordResponse();
    return ret;
  }

  @Override
  public final int getHeaderFieldInt(String field, int defaultValue) {
    recordRequest();
    int ret = delegate.getHeaderFieldInt(field, defaultValue);
    recordResponse();
    return ret;
  }

  @Override
  public final String getHeaderFieldKey(int posn) {
    recordRequest();
    String ret = delegate.getHeaderFieldKey(posn);
    recordResponse();
    return ret;
  }

  @Override
  public final long getIfModifiedSince() {
    return delegate.getIfModifiedSince();
  }

  @Override
  public final InputStream getInputStream() throws IOException {
    recordRequest();
    InputStream ret = null;
    try {
      ret = delegate.getInputStream();
      recordResponse();
    } catch (IOException e) {
      recordFailure(e);
      throw e;
    }
    // If wrapping fails, the raw stream is returned so the app keeps working without byte
    // counting.
    if (ret != null) {
      try {
        ret = new MonitoredInputStream(ret, metrics, listener);
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        // just an attempt since this SDK should try to be as non-disruptive as possible
      }
    }
    return ret;
  }

  @Override
  public final long getLastModified() {
    return delegate.getLastModified();
  }

  @Override
  public final OutputStream getOutputStream() throws IOException {
    // Getting the stream may connect, so the start is marked here. The request is recorded by
    // connect() or the first response getter, once a GET with output has become a POST, or here
    // when connecting fails.
    metrics.markRequestStart();
    OutputStream ret;
    try {
      ret = delegate.getOutputStream();
    } catch (IOException e) {
      recordRequest();
      recordFailure(e);
      throw e;
    }
    if (ret != null) {
      try {
        ret = new MonitoredOutputStream(ret, metrics);
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        // just an attempt since this SDK should try to be as non-disruptive as possible
      }
    }
    return ret;
  }

  @Override
  public final Permission getPermission() throws IOException {
    return delegate.getPermission();
  }

  @Override
  public final String getRequestProperty(String field) {
    return delegate.getRequestProperty(field);
  }

  @Override
  public final URL getURL() {
    return delegate.getURL();
  }

  @Override
  public final boolean getUseCaches() {
    return delegate.getUseCaches();
  }

  @Override
  public final void setAllowUserInteraction(boolean newValue) {
    delegate.setAllowUserInteraction(newValue);
  }

  @Override
  public final void setDefaultUseCaches(boolean newValue) {
    delegate.setDefaultUseCaches(newValue);
  }

  @Override
  public final void setDoInput(boolean newValue) {
    delegate.setDoInput(newValue);
  }

  @Override
  public final void setDoOutput(boolean newValue) {
    delegate.setDoOutput(newValue);
  }

  @Override
  public final void setIfModifiedSince(long newValue) {
    delegate.setIfModifiedSince(newValue);
  }

  @Override
  public final void setRequestProperty(String field, String newValue) {
    delegate.setRequestProperty(field, newValue);
  }

  @Override
  public final void setUseCaches(boolean newValue) {
    delegate.setUseCaches(newValue);
  }

  @Override
  public final void setConnectTimeout(int newTimeout) {
    delegate.setConnectTimeout(newTimeout);
  }

  @Override
  public final int getConnectTimeout() {
    return delegate.getConnectTimeout();
  }

  @Override
  public final void setReadTimeout(int newTimeout) {
    delegate.setReadTimeout(newTimeout);
  }

  @Override
  public final int getReadTimeout() {
    return delegate.getReadTimeout();
  }

  @Override
  public final String toString() {
    return delegate.toString();
  }

  /**
   * The response is recorded before the delegate is closed, since a closed delegate has no
   * response to read. Reporting here covers responses with no known length and no stream read.
   * markEnd() runs only on this path.
   */
  @Override
  public final void disconnect() {
    // in case the content was read without the stream - consider the response as received at this point
    recordResponse();

    delegate.disconnect();

    try {
      if (!metrics.reported) {
        // we consider the transaction finished at this point
        metrics.markEnd();

        listener.report(metrics);
        metrics.reported = true;
      }
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable t) {
      // catch silently since we don't want the monitoring to affect the monitored app in cases where anything
      // misbehaves here.
    }
  }

  @Override
  public final boolean usingProxy() {
    return delegate.usingProxy();
  }

  @Override
  public final InputStream getErrorStream() {
    recordRequest();
    InputStream ret = delegate.getErrorStream();
    recordResponse();
    // Wrapped the same way as getInputStream(), so error bodies go through the monitoring stream
    // too.
    if (ret != null) {
      try {
        ret = new MonitoredInputStream(ret, metrics, listener);
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        // just an attempt since this SDK should try to be as non-disruptive as possible
      }
    }
    return ret;
  }

  @Override
  public final String getRequestMethod() {
    return delegate.getRequestMethod();
  }

  @Override
  public final int getResponseCode() throws IOException {
    recordRequest();
    try {
      int resp = delegate.getResponseCode();
      recordResponse();
      return resp;
    } catch (IOException e) {
      recordFailure(e);
      throw e;
    }
  }

  @Override
  public final String getResponseMessage() throws IOException {
    recordRequest();
    try {
      String ret = delegate.getResponseMessage();
      recordResponse();
      return ret;
    } catch (IOException e) {
      recordFailure(e);
      throw e;
    }
  }

  @Override
  public final void setRequestMethod(String method) throws ProtocolException {
    delegate.setRequestMethod(method);
  }

  @Override
  public final boolean getInstanceFollowRedirects() {
    return delegate.getInstanceFollowRedirects();
  }

  @Override
  public final void setInstanceFollowRedirects(boolean followRedirects) {
    delegate.setInstanceFollowRedirects(followRedirects);
  }

  @Override
  public final void setFixedLengthStreamingMode(int contentLength) {
    delegate.setFixedLengthStreamingMode(contentLength);
  }

  @Override
  public final void setChunkedStreamingMode(int chunkLength) {
    delegate.setChunkedStreamingMode(chunkLength);
  }

  @Override
  public final boolean equals(Object obj) {
    return delegate.equals(obj);
  }

  @Override
  public final int hashCode() {
    return delegate.hashCode();
  }
}
