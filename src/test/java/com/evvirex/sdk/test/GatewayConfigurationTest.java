/*
 * Checks that configuration returned by the gateway takes effect and is saved. Each
 * setConfiguration with a higher cfg_ver is picked up on the next exchange: first Stopped, then
 * Active with UI events off, an HTTP filter and include-all event filters. The outcome is read
 * from the next AppEvents message and from shared preferences.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.Configuration;
import com.evvirex.sdk.Evvirex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayConfigurationTest {
    @Test
    public void theGatewaysAnswerIsAppliedAndPersisted() throws Exception {
        Sdk.init("");
        Sdk.first("KeepAlive");
        Gateway gateway = Sdk.gateway();
        Evvirex sdk = Evvirex.getInstance();

        gateway.setConfiguration("{\"cfg_ver\":\"2\",\"Operational\":{\"Mode\":\"Stopped\"}}");
        Sdk.pass("AppEvents");
        assertEquals(Configuration.Mode.STOPPED, sdk.getMode());
        // Hidden is reported while stopped and is asserted absent later, even after the mode
        // returns to Active.
        sdk.tagApplication("Hidden", Evvirex.Phase.Start).reportTag();

        // HttpFilters is given here as a JSON string that holds an object, not as an object the
        // way the local configuration has it.
        gateway.setConfiguration("{\"cfg_ver\":\"3\",\"Operational\":{\"Mode\":\"Active\",\"LogLevel\":\"Debug\"},"
                + "\"General\":{\"MonitorUIEvents\":false,\"HttpFilters\":\"{\\\"INCLUDE_URLS_WITHOUT_PARAMS\\\":[\\\"/public\\\"]}\"},"
                + "\"Monitoring\":{\"EventFilters\":{\"INCLUDE_REPORTS\":\"*\"}}}");
        // Once the mode is Active again, the next message awaited is a KeepAlive.
        Sdk.pass("KeepAlive");
        assertEquals(Configuration.Mode.ACTIVE, sdk.getMode());
        sdk.tagApplication("Visible", Evvirex.Phase.Start).reportTag();
        sdk.reportUIEvent("OnClick", null, null);
        String page = Sdk.page();
        Sdk.get(page + "/public");
        // Only /public matches the include list, so /private is not reported.
        Sdk.get(page + "/private");

        Gateway.Message message = Sdk.pass("AppEvents");
        assertNotNull(Sdk.event(message, "Visible"));
        assertNull(Sdk.event(message, "Hidden"));
        assertNull(Sdk.event(message, "OnClick"));
        assertEquals(1, Sdk.all(message, "HTTP").size());
        assertEquals(page + "/public", Sdk.event(message, "HTTP").getString("13.5"));
        // The message carries the version of the configuration the SDK is running under.
        assertEquals("3", message.param("cfg_ver"));
        String persisted = Sdk.app().getSharedPreferences("evvirex_sdk.prefs", Context.MODE_PRIVATE).getString("Config", "");
        // The saved form has a space after the colon, so it is not the gateway's text copied as
        // sent.
        assertTrue(persisted.contains("\"cfg_ver\": \"3\""));
    }
}
