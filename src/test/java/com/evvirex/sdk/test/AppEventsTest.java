/*
 * Checks that tagged application events pass through the configured event filters before they
 * reach the gateway. The SDK starts with one include-all filter and two exclusions. The test then
 * reports Start, End, Cancelled, Error and Start tags, reads the next AppEvents message and looks
 * events up in it by name.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.EvvirexContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {
    @Test
    public void taggedEventsPassTheEventFilters() throws Exception {
        // Everything is included but Debug events, and the "card" value of Payment is dropped.
        Sdk.init(",\"EventFilters\":[{\"INCLUDE_REPORTS\":\"*\",\"EXCLUDE_REPORTS\":["
                + "{\"APP_EVENT_NAME\":\"Debug\"},"
                + "{\"APP_EVENT_NAME\":\"Payment\",\"Attributes\":[{\"Attribute\":\"card\",\"AllowedValues\":[\"^x+$\"]}]}]}]");
        Sdk.first("KeepAlive");
        Evvirex sdk = Evvirex.getInstance();

        // Values set on a context before reportTag travel with the event; the Checkout Start event
        // below is expected to carry cart as a key of its own.
        EvvirexContext start = sdk.tagApplication("Checkout", Evvirex.Phase.Start);
        start.setContextValue("cart", "3 items");
        start.reportTag();
        sdk.tagApplication("Checkout", Evvirex.Phase.End).reportTag();
        sdk.tagCancelled("Search").reportTag();
        sdk.tagError("Payment").reportTag();
        // The value 4111 gives the Payment exclusion a card attribute to strip from this event.
        EvvirexContext payment = sdk.tagApplication("Payment", Evvirex.Phase.Start);
        payment.setContextValue("card", "4111");
        payment.reportTag();
        sdk.tagApplication("Debug", Evvirex.Phase.Start).reportTag();

        Gateway.Message message = Sdk.pass("AppEvents");
        JSONObject checkout = Sdk.event(message, "Checkout");
        assertEquals("Start", checkout.getString("SDK_EVENT_PHASE"));
        assertEquals("Application", checkout.getString("SDK_EVENT_TYPE"));
        assertEquals("3 items", checkout.getString("cart"));
        assertEquals("Cancelled", Sdk.event(message, "Search").getString("SDK_EVENT_TYPE"));
        assertNotNull(Sdk.event(message, "Payment"));
        // Debug is the only name excluded outright, so no event of that name reaches the gateway.
        assertNull(Sdk.event(message, "Debug"));
        int payments = 0;
        // Sdk.event returns a single match, so a loop is needed to count both Payment events: the
        // tagError one and the Start tag that had a card value.
        for (int i = 0; i < Sdk.events(message).length(); i++) {
            JSONObject event = Sdk.events(message).getJSONObject(i);
            if ("Payment".equals(event.getString("APP_EVENT_NAME"))) {
                payments++;
                assertEquals(false, event.getJSONObject("APP_CONTEXT_MAP").has("card"));
            }
        }
        // The count is two, not one: the error tag and the Start tag both pass the filter, and
        // neither carries card in its context map.
        assertEquals(2, payments);
    }
}
