/*
 * Checks that parsing a JSON configuration starts the SDK against the test gateway. The first
 * KeepAlive must carry the configured account. A tag reported afterwards must come back in the
 * next AppEvents post.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.Evvirex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitFromJsonTest {
    @Test
    public void parseAndInitConnectsToTheGateway() throws Exception {
        assertEquals(Evvirex.InitResult.OK, Sdk.init(Sdk.ALL_EVENTS));
        Gateway.Message keepAlive = Sdk.first("KeepAlive");
        // acme is the AccountKey that Sdk.config writes into every configuration, and it is sent
        // as the account query parameter.
        assertEquals("acme", keepAlive.param("account"));
        Evvirex.getInstance().tagApplication("Checkout", Evvirex.Phase.Start).reportTag();
        Gateway.Message events = Sdk.pass("AppEvents");
        assertNotNull(Sdk.event(events, "Checkout"));
    }
}
