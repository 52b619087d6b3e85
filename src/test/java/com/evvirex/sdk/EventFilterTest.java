/*
 * Checks EventFilter built from JSON rule arrays. Include rules choose which events and attribute
 * values pass, and exclude rules prune values. Include rules that name WebView events also yield
 * the WebView event kinds and URL patterns.
 */
package com.evvirex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventFilterTest {
    /**
     * Makes an event from alternating key and value arguments; for example ("cart", "3 items")
     * becomes one string value under cart.
     */
    private static EvvirexContext event(String name, String... keysAndValues) {
        Bundle values = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new EvvirexContext(new EventQueue(), "app", name, values);
    }

    @Test
    public void includeRulesKeepOnlyTheListedMatchingValues() throws Exception {
        // After Java and JSON unescaping, the cart pattern is ^\d+ items$; user lists no Values,
        // so any value of it is kept.
        EventFilter filter = new EventFilter(new JSONArray("[{\"INCLUDE_REPORTS\":[{\"APP_EVENT_NAME\":\"Checkout\","
                + "\"Attributes\":[{\"Attribute\":\"cart\",\"Values\":[\"^\\\\d+ items$\"]},{\"Attribute\":\"user\"}]}]}]"));
        EvvirexContext checkout = event("Checkout", "cart", "3 items", "user", "bob", "secret", "x");
        assertTrue(filter.runThroughFilters(checkout));
        // runThroughFilters changes the event in place: secret, named by no attribute, is removed.
        assertEquals(new HashSet<>(Arrays.asList("cart", "user")), checkout.getContextValues().keySet());

        // "many" fails the cart pattern, so the Checkout event is refused, and Search is named by
        // no include rule.
        assertFalse(filter.runThroughFilters(event("Checkout", "cart", "many")));
        assertFalse(filter.runThroughFilters(event("Search", "q", "shoes")));
        // With no filters configured, nothing is included.
        assertFalse(new EventFilter().runThroughFilters(event("Checkout", "cart", "3 items")));
    }

    @Test
    public void anExcludeRuleThatPrunesEveryValueDropsTheEvent() throws Exception {
        EventFilter filter = new EventFilter(new JSONArray("[{\"INCLUDE_REPORTS\":\"*\",\"EXCLUDE_REPORTS\":[{\"APP_EVENT_NAME\":\"Payment\","
                + "\"Attributes\":[{\"Attribute\":\"card\",\"AllowedValues\":[\"^x+$\"]}]}]}]"));
        // Under the include-all rule, "4111" is not an allowed card value, so it is pruned and the
        // event, left with no values, is dropped; "xxxx" matches ^x+$ and stays.
        assertFalse(filter.runThroughFilters(event("Payment", "card", "4111")));
        assertTrue(filter.runThroughFilters(event("Payment", "card", "xxxx")));
        // No rule names it, so an event without values is left alone.
        assertTrue(filter.runThroughFilters(event("Logout")));
    }

    @Test
    public void webViewEventsAndUrlsComeFromTheIncludeRules() throws Exception {
        EventFilter filter = new EventFilter(new JSONArray("[{\"INCLUDE_REPORTS\":["
                + "{\"APP_EVENT_NAME\":\"WebView_Click\",\"Attributes\":[{\"Attribute\":\"URL\",\"Values\":[\"\\\\Qshop.example/a?b\\\\E\"]}]},"
                + "{\"APP_EVENT_NAME\":\"WebView_AJAX_Started\"},{\"APP_EVENT_NAME\":\"WebView_DOCUMENT_Started\"}]}]"));
        // WebView_Click yields Click and WebView_AJAX_Started yields AJAX, while
        // WebView_DOCUMENT_Started adds no entry.
        assertEquals(new HashSet<>(Arrays.asList("Click", "AJAX")), filter.getWebViewEvents());
        // The \Q...\E quoted URL is stored as a plain pattern with ., / and ? each
        // backslash-escaped, and that pattern still matches the whole literal URL.
        assertEquals(new HashSet<>(Arrays.asList("shop\\.example\\/a\\?b")), filter.getWebViewURLs());
        assertTrue("shop.example/a?b".matches((String) filter.getWebViewURLs().iterator().next()));
    }
}
