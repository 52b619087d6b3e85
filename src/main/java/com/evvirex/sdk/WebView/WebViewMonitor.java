package com.evvirex.sdk.WebView;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvirex.sdk.EventFilter;
import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.EvvirexLogger;
import com.evvirex.sdk.EvvirexUIReports;
import com.evvirex.sdk.WebView.JS.InjectedCommon;
import com.evvirex.sdk.WebView.JS.InjectedScript;
import com.evvirex.sdk.WebView.JS.ProbeInject;

import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;

/**
 * Keeps each monitored WebView's client, hands the page's script events to the SDK, counts the
 * time the user waits for a page and injects the monitoring scripts into matching pages.
 */
public final class WebViewMonitor {
	private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass("WebViewMonitor");

	/**
	 * Name under which the page's script reaches the bridge.
	 */
	private static final String BRIDGE_NAME = Evvirex.TAG;

	private final Map<WebView, WebViewClient> clients = new WeakHashMap<WebView, WebViewClient>();

	/**
	 * Passes the page's client callbacks on as an instrumented app client does.
	 */
	static final class MonitoringClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			EvvirexUIReports.reportWebViewOnPageStarted(this, view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			EvvirexUIReports.reportWebViewOnPageFinished(this, view, url);
		}
	}

	/**
	 * Receives the page's events as JSON array text.
	 */
	static final class Bridge {
		@JavascriptInterface
		public void enqueJsSdkEvents(String events) {
			try {
				Evvirex.getInstance().enqueJsSdkEvents(new JSONArray(events));
			} catch (Exception e) {
				logger.error("Invalid events from the page: " + e.getMessage());
			}
		}
	}

	/**
	 * Keeps the client that the app set; when it set none, a MonitoringClient is created and set.
	 */
	public WebViewClient getOrCreateClient(WebView webView, WebViewClient client) {
		synchronized (clients) {
			if (client != null) {
				clients.put(webView, client);
				return client;
			}
			WebViewClient known = clients.get(webView);
			if (known == null) {
				known = new MonitoringClient();
				clients.put(webView, known);
				webView.setWebViewClient(known);
			}
			return known;
		}
	}

	public void prepareWebView(WebView webView) {
		getOrCreateClient(webView, null);
		if (Evvirex.getInstance().isMonitorJSEvents()) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
		}
	}

	public void reportPageStarted(Object client, WebView webView, String url) {
		Evvirex.getInstance().reportWebViewStartedWaiting(webView);
	}

	public void reportPageFinished(Object client, WebView webView, String url) {
		Evvirex.getInstance().reportWebViewStoppedWaiting(webView);
		if (Evvirex.getInstance().isMonitorWebViewContent() && isMonitoredUrl(url)) {
			inject(webView, InjectedCommon.script);
			inject(webView, InjectedScript.script);
			inject(webView, ProbeInject.script);
		}
	}

	/**
	 * The WebView URL patterns of the event filter match the whole URL.
	 */
	private static boolean isMonitoredUrl(String url) {
		EventFilter filter = Evvirex.getInstance().getEventFilter();
		if (url == null || filter == null) {
			return false;
		}
		for (Object pattern : filter.getWebViewURLs()) {
			try {
				if (url.matches((String) pattern)) {
					return true;
				}
			} catch (Exception e) {
				logger.error("Invalid WebView URL pattern " + pattern + ": " + e.getMessage());
			}
		}
		return false;
	}

	private static void inject(WebView webView, String script) {
		if (script != null) {
			webView.evaluateJavascript(script, null);
		}
	}
}
