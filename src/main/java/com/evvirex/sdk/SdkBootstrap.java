package com.evvirex.sdk;

/**
 * Prepares a configuration for talking to the gateway: the proxy fields that DcGatewayClient reads
 * for every request are taken from the system's proxy for the server's scheme.
 */
final class SdkBootstrap {

    private SdkBootstrap() {
    }

    /**
     * Called by ConfigParser once the server and account key are settled.
     */
    static void applyConfiguration(Configuration config) {
        configure(config);
    }

    /**
     * https.proxyHost and https.proxyPort serve an https server, http.proxyHost and http.proxyPort
     * any other. With a host set, user and password come from http.proxyUser and
     * http.proxyPassword, or are "" when those are unset. With no host, all four stay unset.
     */
    static void configure(Configuration config) {
        String scheme = "http";
        if (config.mServer != null && config.mServer.trim().toLowerCase().startsWith("https:")) {
            scheme = "https";
        }
        String host = System.getProperty(scheme + ".proxyHost");
        if (host == null || host.trim().length() == 0) {
            config.mHTTPProxyHost = null;
            config.mHTTPProxyPort = 0;
            config.mHTTPProxyUsername = null;
            config.mHTTPProxyPassword = null;
            return;
        }
        config.mHTTPProxyHost = host.trim();
        config.mHTTPProxyPort = Integer.getInteger(scheme + ".proxyPort", scheme.equals("https") ? 443 : 80);
        config.mHTTPProxyUsername = System.getProperty("http.proxyUser", "");
        config.mHTTPProxyPassword = System.getProperty("http.proxyPassword", "");
    }
}
