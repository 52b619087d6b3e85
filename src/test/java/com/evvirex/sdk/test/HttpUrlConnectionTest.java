package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvirex.gateway.Gateway;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlConnectionTest {
    @Test
    public void appRequestsBecomeHttpEvents() throws Exception {
        Sdk.init(",\"HttpFilters\":{\"INCLUDE_URLS_WITHOUT_PARAMS\":[\"/short\"],"
                + "\"INCLUDE_URLS_WITH_PARAMS\":[\"/full\"],\"EXCLUDE_URLS\":[\"/full/secret\"]}");
        Sdk.first("KeepAlive");
        String page = Sdk.page();
        assertEquals("hello", Sdk.get(page + "/short?q=1"));
        Sdk.get(page + "/full?q=2");
        Sdk.get(page + "/full/secret");
        Sdk.get(page + "/other");
        Sdk.get(Sdk.gateway().url() + "/Mobile/ping");
        try {
            Sdk.get("http://127.0.0.2:1/closed");
        } catch (java.io.IOException expected) {
            // the app sees the failure; the SDK reports it
        }

        Gateway.Message message = Sdk.pass("AppEvents");
        List<JSONObject> http = Sdk.all(message, "HTTP");
        assertEquals(2, http.size());
        JSONObject withoutParams = http.get(0);
        assertEquals(page + "/short", withoutParams.getString("13.5"));
        assertEquals("GET", withoutParams.getString("13.4"));
        assertEquals("200", withoutParams.getString("13.3"));
        assertTrue(Long.parseLong(withoutParams.getString("Rcv")) > 5);
        assertEquals(page + "/full?q=2", http.get(1).getString("13.5"));
        assertFalse(message.part("events").contains("/closed"));
    }
}
