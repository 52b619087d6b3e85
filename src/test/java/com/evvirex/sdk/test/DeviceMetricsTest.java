/*
 * Checks the device metrics sent with the first AppEvents message and how they change later. Wi-Fi
 * and file-system stats are set through Robolectric shadows before the start, and the first
 * message is searched by event name. Wi-Fi is then dropped to see the mobile network reported, and
 * finally a handshake request makes the SDK send the full generic set.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evvirex.gateway.Gateway;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceMetricsTest {
    @Test
    public void metricsGoWithTheEvents() throws Exception {
        WifiManager wifi = (WifiManager) Sdk.app().getSystemService(Context.WIFI_SERVICE);
        // SupplicantState COMPLETED makes the info read as a connected network named office.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("office");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // 256,000 blocks in all, with 128,000 free and available. Taking the shadow's 4,096-byte
        // blocks in megabytes gives the asserted figures: 256,000 × 4,096 / 1,048,576 = 1000, and
        // half of that is 500.
        ShadowStatFs.registerStats(Sdk.app().getFilesDir(), 256000, 128000, 128000);

        Sdk.init("");
        Sdk.first("KeepAlive");
        Gateway.Message first = Sdk.pass("AppEvents");
        JSONObject generic = Sdk.event(first, "Mobile Generic Attributes");
        assertTrue(generic.getString("0.4").startsWith("Android "));
        assertEquals("WiFi", generic.getString("3.1"));
        assertEquals("\"office\"", Sdk.event(first, "Mobile Wi-Fi Network").getString("4.3"));
        // On Wi-Fi, the first message has a Wi-Fi network event and no Mobile Network event.
        assertNull(Sdk.event(first, "Mobile Network"));
        assertEquals("80.0", Sdk.event(first, "Mobile Battery").getString("2.3"));
        // Launch marks the first start; BackgroundTest expects Act for a return from the
        // background.
        assertEquals("Launch", Sdk.event(first, "App Usage").getString("11.4"));
        assertNotNull(Sdk.event(first, "Mobile Memory"));
        JSONObject storage = Sdk.event(first, "Mobile Storage");
        assertEquals("Internal", storage.getString("7.1"));
        assertEquals("1000", storage.getString("7.2"));
        assertEquals("500", storage.getString("7.3"));
        // The KeepAlive's bytes, counted by the SDK.
        assertTrue(Long.parseLong(Sdk.event(first, "Mobile Statistics").getString("Snd")) > 0);

        // Off Wi-Fi the mobile network is reported; generic values go only when they change.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        // A fresh WifiInfo has no SSID and no completed state, so this pass sees the device off
        // Wi-Fi.
        Gateway.Message second = Sdk.pass("AppEvents");
        assertEquals("true", Sdk.event(second, "Mobile Network").getString("3.2"));
        // The 0.4 value went in the first message and has not changed, so it is left out here
        // while the event itself is still sent.
        assertFalse(Sdk.event(second, "Mobile Generic Attributes").has("0.4"));

        // Asked for them, the SDK sends the whole generic set as handshake attributes.
        Sdk.gateway().requestHandshake();
        // Counted after requestHandshake and before the pass, so await finds the
        // HandshakeAttributes message that this pass sets off.
        int from = Sdk.gateway().messages().size();
        Sdk.pass("AppEvents");
        JSONArray handshake = new JSONArray(Sdk.gateway().await("HandshakeAttributes", from).part("attributes"));
        // The first entry's context map holds 0.4 again, the value the second pass left out.
        assertTrue(handshake.getJSONObject(0).getJSONObject("APP_CONTEXT_MAP").has("0.4"));
    }
}
