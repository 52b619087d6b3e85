/*
 * Writes one info log line describing the gateway proxy from a Configuration whose proxy fields
 * are already filled in; a null host means no proxy, and the password field is never logged.
 */
package com.evvirex.sdk;

/**
 * Logs the proxy that the gateway traffic goes through.
 */
final class ProxySettings {
    private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass("ProxySettings");

    private ProxySettings() {
    }

    static void logProxySettings(Configuration config) {
        if (config.mHTTPProxyHost == null) {
            logger.info("Gateway traffic uses no proxy");
            return;
        }
        // A null or empty username adds no user part to the line.
        String user = (config.mHTTPProxyUsername == null || config.mHTTPProxyUsername.isEmpty())
                ? "" : " as user " + config.mHTTPProxyUsername;
        logger.info("Gateway traffic uses the proxy " + config.mHTTPProxyHost + ":" + config.mHTTPProxyPort + user);
    }
}
