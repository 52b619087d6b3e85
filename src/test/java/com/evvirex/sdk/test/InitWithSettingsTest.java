/*
 * Checks that values passed straight to init reach the gateway. The account and package name go in
 * the KeepAlive query, and the user and company go in the generic attributes event.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.Evvirex;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitWithSettingsTest {
    @Test
    public void explicitSettingsReachTheGateway() throws Exception {
        Sdk.prepareDevice();
        // Sdk.prepareDevice is called by hand because this init bypasses Sdk.init, which would
        // otherwise grant INTERNET and post the battery broadcast.
        Evvirex.getInstance().init(Sdk.app(), Sdk.gateway().url(), "alice", "Acme Ltd", "Shop", "key-1", false);
        Gateway.Message keepAlive = Sdk.first("KeepAlive");
        assertEquals("key-1", keepAlive.param("account"));
        assertEquals("Shop", keepAlive.param("pkg_name"));

        JSONObject generic = Sdk.event(Sdk.pass("AppEvents"), "Mobile Generic Attributes");
        // In the generic attributes, key 0.5 carries the user and 0.8 the company given to init.
        assertEquals("alice", generic.getString("0.5"));
        assertEquals("Acme Ltd", generic.getString("0.8"));
        // With no device account or name, the account key names the user.
        assertEquals("key-1", generic.getString("0.9"));
    }
}
