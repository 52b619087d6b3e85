package com.evvirex.sdk.http;

import java.net.URL;

/**
 * Encapsulates the instrumentation for the NetworkMonitoring feature of this SDK and provides
 * basic control over this instrumentation.
 */
public final class NetworkMonitor {
  /**
   * Set by the last start() that had instrumentLowLevelHttp; stop() uses its factories.
   */
  private static NetworkMonitor current = null;
  private HttpConnectionFactory httpFactory;
  private HttpsConnectionFactory httpsFactory;

  public NetworkMonitor() {
    httpFactory = new HttpConnectionFactory();
    httpsFactory = new HttpsConnectionFactory();
  }

  /**
   * Activates the network monitoring by registering internal factories for handling HTTP/HTTPS connections. Subsequent calls to this
   * method will re-do the activation.
   * @param provider that know what monitor to use to report metrics.
   * @return True if initialization succeeded, false if failure occurred and network metrics will not be reported.
   */
  public static boolean start(ProcessorProvider provider, boolean hookApacheLogging, boolean instrumentLowLevelHttp) {
    // Both stay false when instrumentLowLevelHttp is off, so start() then returns false even
    // though the Apache hook may be installed.
    boolean httpInst = false;
    boolean httpsInst = false;
    if (instrumentLowLevelHttp) {
      current = new NetworkMonitor();
      try {
        // Exceptions from these connection attempts are ignored; only the install() results decide
        // the return value.
        URL httpUrl = new URL("http://127.0.0.1:666");
        httpUrl.openConnection();
      } catch (Exception e) {
        // ignored
      }
      httpInst = current.httpFactory.install(provider);
      try {
        URL httpsUrl = new URL("https://127.0.0.1:666");
        httpsUrl.openConnection();
      } catch (Exception e) {
        // ignored
      }
      httpsInst = current.httpsFactory.install(provider);
    }
    // Independent of the low-level hook; either can be enabled alone.
    if (hookApacheLogging) {
      ApacheLogConfigurator.install(provider);
    }
    return (httpInst && httpsInst);
  }

  /**
   * Deactivates the network monitoring by removing the instrumentation for the HTTP/HTTPS
   * connection handling factories and the Apache logging hook.
   * @return True if uninstallation appears to have succeeded, false otherwise
   */
  public static boolean stop() {

    // current is set only in start() with instrumentLowLevelHttp; without it there is nothing
    // to uninstall here.
    boolean httpResult = current == null || current.httpFactory.uninstall();
    boolean httpsResult = current == null || current.httpsFactory.uninstall();

    // Runs even if start() never hooked Apache logging; uninstall() reverts as if install() had
    // run.
    ApacheLogConfigurator.uninstall();

    if (httpResult && httpsResult) {
      return true;
    } else {
      return false;
    }
  }


}
