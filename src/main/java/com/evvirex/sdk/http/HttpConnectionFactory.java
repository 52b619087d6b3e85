package com.evvirex.sdk.http;

import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Responsible for instrumenting the JAVA HTTP connection handling code. Thus allowing reporting of the HTTP metrics through the monitoring agent.
 */
public final class HttpConnectionFactory extends UrlStreamHandlerHook {
  /**
   * Port 80 is the http default.
   */
  @Override
  protected final int getDefaultPort() {
    return 80;
  }

  /**
   * Assumes the wrapped handler returns an HttpURLConnection for http; any other type throws
   * ClassCastException here.
   */
  @Override
  protected final URLConnection wrapConnection(URLConnection urlConnection, ProcessorProvider.MetricsListener listener) {
    return new InstrumentedHttpConnection((HttpURLConnection)urlConnection, listener);
  }

  @Override
  protected final String getProtocol() {
    return "http";
  }
}
