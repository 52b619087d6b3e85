/*
 * Checks that user data set after init is returned by the getters and reported in the generic
 * attributes. It also checks that setOffSite replaces the site.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;

import com.evvirex.sdk.Evvirex;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    @Test
    public void userDataChangesTheReportedAttributes() throws Exception {
        Sdk.init("");
        Sdk.first("KeepAlive");
        Evvirex sdk = Evvirex.getInstance();
        sdk.setUsername("bob");
        sdk.setCompanyName("Initech");
        // The padded device name is reported trimmed, under key 0.9.
        sdk.setDeviceName("  Bob's tablet ");
        sdk.setSite("Berlin");
        assertEquals("bob", sdk.getUsername());
        assertEquals("Initech", sdk.getCompanyName());

        JSONObject generic = Sdk.event(Sdk.pass("AppEvents"), "Mobile Generic Attributes");
        assertEquals("bob", generic.getString("0.5"));
        assertEquals("Initech", generic.getString("0.8"));
        assertEquals("Bob's tablet", generic.getString("0.9"));
        assertEquals("Berlin", generic.getString("1.9"));

        // After setOffSite, the next pass reports "OFF SITE" under key 1.9, where the site had
        // been.
        sdk.setOffSite();
        assertEquals("OFF SITE", Sdk.event(Sdk.pass("AppEvents"), "Mobile Generic Attributes").getString("1.9"));
    }
}
