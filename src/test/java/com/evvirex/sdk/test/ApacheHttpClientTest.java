package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;

import com.evvirex.gateway.Gateway;

import java.util.List;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApacheHttpClientTest {
    /**
     * An app that uses the client configures its logging through java.util.logging, which makes
     * the "org.apache.http" logger; the SDK attaches to it when it goes active.
     */
    private static final Logger CLIENT_LOGGING = Logger.getLogger("org.apache.http");

    @Test
    public void clientRequestsBecomeHttpEvents() throws Exception {
        // Only the client's logging is hooked.
        Sdk.init(",\"MonitorHttpURLConnection\":false");
        Sdk.first("KeepAlive");
        String page = Sdk.page();
        DefaultHttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(new HttpGet(page + "/apache?id=7"));
        assertEquals(200, response.getStatusLine().getStatusCode());
        response.getEntity().consumeContent();
        client.getConnectionManager().shutdown();

        Gateway.Message message = Sdk.pass("AppEvents");
        List<JSONObject> http = Sdk.all(message, "HTTP");
        assertEquals(1, http.size());
        assertEquals(page + "/apache", http.get(0).getString("13.5"));
        assertEquals("GET", http.get(0).getString("13.4"));
        assertEquals("200", http.get(0).getString("13.3"));

        // Disabled by the gateway, the SDK lets go of the client's logging.
        Sdk.gateway().setConfiguration("{\"cfg_ver\":\"2\",\"Operational\":{\"Mode\":\"Disabled\"}}");
        Sdk.pass("AppEvents");
        assertEquals(0, CLIENT_LOGGING.getHandlers().length);
    }
}
