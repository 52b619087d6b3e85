package com.evvirex.sdk.http;

import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Responsible for instrumenting the JAVA HTTPS connection handling code. Thus allowing reporting of the HTTPS metrics through the monitoring
 * agent.
 */
public final class HttpsConnectionFactory extends UrlStreamHandlerHook {
  /**
   * Port 443 is the https default.
   */
  @Override
  protected final int getDefaultPort() {
    return 443;
  }

  /**
   * Assumes the wrapped handler returns an HttpsURLConnection for https; any other type throws
   * ClassCastException here.
   */
  @Override
  protected final URLConnection wrapConnection(URLConnection urlConnection, ProcessorProvider.MetricsListener listener) {
    return new SecureConnectionWrapper((HttpsURLConnection)urlConnection, listener);
  }

  @Override
  protected final String getProtocol() {
    return "https";
  }
}
