/*
 * Checks that HttpURLConnection requests made by the app become HTTP events shaped by the
 * configured filters. Requests go to a plain page, a closed port, a gateway path, and an HTTPS
 * page that securePage sets up with a freshly made key. The next AppEvents message is then read
 * and its five HTTP events are checked in order.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.Evvirex;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlConnectionTest {
    /** Serves "hello" over HTTPS on 127.0.0.2 with a certificate made here, which ctx trusts. */
    private static String securePage(SSLContext ctx) throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "page.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "page",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.2", "-ext", "SAN=ip:127.0.0.2", "-validity", "2").start();
        // An exit code of zero means the keystore was written.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so ctx trusts its own certificate.
        tmf.init(keys);
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 picks a free port, which is read back into the returned URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", Sdk.HELLO);
        server.start();
        return "https://127.0.0.2:" + server.getAddress().getPort();
    }

    @Test
    public void appRequestsBecomeHttpEvents() throws Exception {
        // Before the start, a client that asks is told to report nothing.
        assertNull(Evvirex.getInstance().getProcessor(new URL("http://127.0.0.2/early")));
        Sdk.init(",\"HttpFilters\":{\"INCLUDE_URLS_WITHOUT_PARAMS\":[\"/short\"],"
                + "\"INCLUDE_URLS_WITH_PARAMS\":[\"/full\"],\"EXCLUDE_URLS\":[\"/full/secret\"]}");
        Sdk.first("KeepAlive");
        String page = Sdk.page();
        // /short is in the include-without-params list, so it is reported with ?q=1 dropped.
        assertEquals("hello", Sdk.get(page + "/short?q=1"));
        // /full is in the with-params list, so the report keeps ?q=2.
        Sdk.get(page + "/full?q=2");
        // /full/secret also starts with /full, but the exclude list wins, so it is not among the
        // five.
        Sdk.get(page + "/full/secret");
        // /other matches no include list.
        Sdk.get(page + "/other");
        // Requests to the SDK's own gateway are not reported.
        Sdk.get(Sdk.gateway().url() + "/Mobile/ping");
        try {
            Sdk.get("http://127.0.0.2:1/short/closed");
        } catch (java.io.IOException expected) {
            // the app sees the failure; the SDK reports it
        }

        SSLContext ctx = SSLContext.getInstance("TLS");
        String secure = securePage(ctx);
        HttpsURLConnection https = (HttpsURLConnection) new URL(secure + "/short").openConnection();
        // The connection uses ctx's factory, since that is what trusts the certificate made above.
        https.setSSLSocketFactory(ctx.getSocketFactory());
        try (InputStream in = https.getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes(), "UTF-8"));
        }
        https.disconnect();
        // A POST whose stream is taken first: connecting fails there.
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.2:1/short/upload").openConnection();
        upload.setDoOutput(true);
        try {
            upload.getOutputStream();
        } catch (java.io.IOException expected) {
            // the app sees the failure; the SDK reports it
        }

        Gateway.Message message = Sdk.pass("AppEvents");
        List<JSONObject> http = Sdk.all(message, "HTTP");
        // The five reported requests, in order: /short, /full?q=2, the refused /short/closed, the
        // HTTPS /short, and the refused upload.
        assertEquals(5, http.size());
        JSONObject withoutParams = http.get(0);
        assertEquals(page + "/short", withoutParams.getString("13.5"));
        assertEquals("GET", withoutParams.getString("13.4"));
        assertEquals("200", withoutParams.getString("13.3"));
        // The received count must be above five, the length of the hello body alone.
        assertTrue(Long.parseLong(withoutParams.getString("Rcv")) > 5);
        assertEquals(page + "/full?q=2", http.get(1).getString("13.5"));
        JSONObject failed = http.get(2);
        assertEquals("http://127.0.0.2:1/short/closed", failed.getString("13.5"));
        assertTrue(failed.getString("11.1").contains("Connection refused"));
        // A refused connection has no status code.
        assertFalse(failed.has("13.3"));
        // The HTTPS request is reported like a plain one, with its URL and status.
        assertEquals(secure + "/short", http.get(3).getString("13.5"));
        assertEquals("200", http.get(3).getString("13.3"));
        // The refused upload is reported as a POST, with the refusal in its error text.
        assertEquals("POST", http.get(4).getString("13.4"));
        assertTrue(http.get(4).getString("11.1").contains("Connection refused"));
    }
}
