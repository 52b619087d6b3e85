/*
 * Checks how UrlFilter classifies a URL. With no filter object it reports the URL without its
 * parameters, an empty include list reports nothing, and a bad pattern in the list is skipped.
 */
package com.evvirex.sdk.http;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlFilterTest {
    @Test
    public void anEmptyIncludeListReportsNothingWhileNoListReportsAll() throws Exception {
        URL url = new URL("http://shop.example:8080/cart?id=7");
        assertEquals(UrlFilter.ReportMode.ReportWithoutParams, new UrlFilter(null).classify(url));
        // Stripping the parameters keeps scheme, host, port and path and drops "?id=7".
        assertEquals("http://shop.example:8080/cart", UrlFilter.toReportedUrl(url, UrlFilter.ReportMode.ReportWithoutParams));
        assertEquals(UrlFilter.ReportMode.DontReport,
                new UrlFilter(new JSONObject("{\"INCLUDE_URLS_WITH_PARAMS\":[]}")).classify(url));
        // An invalid pattern is skipped; the others still apply.
        assertEquals(UrlFilter.ReportMode.ReportAll,
                new UrlFilter(new JSONObject("{\"INCLUDE_URLS_WITH_PARAMS\":[\"(\",\"/cart\"]}")).classify(url));
    }
}
