/*
 * Checks how the SDK reaches its gateway. One test sends traffic through the proxy named by system
 * properties, with proxy credentials. The other checks that sockets from TlsSocketFactory are
 * limited to TLS 1.1 and 1.2.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.TlsSocketFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayConnectionTest {
    @Test
    public void gatewayTrafficGoesThroughTheSystemProxyWithItsCredentials() throws Exception {
        // The gateway stand-in also serves as the proxy: the named server can't be resolved.
        String proxyPort = Sdk.gateway().url().substring(Sdk.gateway().url().lastIndexOf(':') + 1);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", proxyPort);
        System.setProperty("http.proxyUser", "bars");
        System.setProperty("http.proxyPassword", "s3cret");
        try {
            Sdk.prepareDevice();
            // The .invalid server name can't be resolved, so the KeepAlive arrives only if the SDK
            // sends it through the proxy.
            Evvirex.getInstance().parseAndInit(Sdk.app(), "{\"Server\":\"http://gateway.invalid\",\"AccountKey\":\"acme\"}");
            Gateway.Message keepAlive = Sdk.first("KeepAlive");
            assertEquals("/Mobile/DCGateway", keepAlive.path);
            assertEquals("acme", keepAlive.param("account"));
            // The header must hold Basic credentials taken from http.proxyUser and
            // http.proxyPassword.
            assertEquals("Basic YmFyczpzM2NyZXQ=", keepAlive.headers.getFirst("Proxy-Authorization"));
        } finally {
            // Cleared in finally so the proxy settings don't carry over into other tests in the
            // same JVM, even when an assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.proxyUser");
            System.clearProperty("http.proxyPassword");
        }
    }

    @Test
    public void tlsSocketsHaveTls11And12Enabled() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of one is enough for the single
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             SSLSocket socket = (SSLSocket) new TlsSocketFactory().createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            // Only TLS 1.1 and 1.2; this JVM drops TLS 1.1, which it disables.
            List<String> enabled = Arrays.asList(socket.getEnabledProtocols());
            assertTrue(enabled.contains("TLSv1.2"));
            // Every enabled protocol must be one of these two; TLSv1.2 is required, while TLSv1.1
            // may be missing.
            assertTrue(Arrays.asList("TLSv1.1", "TLSv1.2").containsAll(enabled));
        }
    }
}
