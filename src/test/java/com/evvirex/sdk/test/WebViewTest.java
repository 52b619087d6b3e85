package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.EvvirexUIReports;
import com.evvirex.sdk.WebView.JS.ProbeInject;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    @Test
    public void webViewsAreMonitored() throws Exception {
        Sdk.init(Sdk.ALL_EVENTS);
        Sdk.first("KeepAlive");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        String url = "https://shop.example/cart";
        EvvirexUIReports.reportWebViewLoadUrl(webView, url);
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // The page loads: its client's callbacks, then its script's events through the bridge.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        // The user waits three seconds for the page, while the main looper keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        client.onPageFinished(webView, url);
        assertEquals(ProbeInject.script, shadowOf(webView).getLastEvaluatedJavascript());
        Object bridge = shadowOf(webView).getJavascriptInterface("EvvirexSDK");
        Method method = bridge.getClass().getMethod("enqueJsSdkEvents", String.class);
        method.setAccessible(true);
        method.invoke(bridge, "[{\"APP_EVENT_NAME\":\"WebView_Click\",\"APP_CONTEXT_MAP\":{\"target\":\"buy\"}}]");

        Gateway.Message message = Sdk.pass("AppEvents");
        assertEquals(url, Sdk.event(message, "webViewLoadUrl").getString("text"));
        assertEquals("buy", Sdk.event(message, "WebView_Click").getString("target"));
        // The three seconds of waiting count as pending time.
        assertTrue(Double.parseDouble(Sdk.event(message, "App Usage Time").getString("15.2")) >= 3.0);

        // A page that starts twice, as on a redirect, is waited for until it has finished twice.
        client.onPageStarted(webView, url, null);
        client.onPageStarted(webView, url, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        client.onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        client.onPageFinished(webView, url);
        assertTrue(Double.parseDouble(Sdk.event(Sdk.pass("AppEvents"), "App Usage Time").getString("15.2")) >= 4.0);
    }
}
