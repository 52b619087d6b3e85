/*
 * Static hooks that forward UI callbacks, lifecycle callbacks and WebView calls to the instance
 * returned by Evvirex.getInstance(), each under a fixed event tag or handler. Click and
 * item-selection hooks call reportUIEvent with an extra true argument, the other UI hooks use the
 * three-argument form, and lifecycle and background-task hooks pass null instead of an argument
 * array. WebView hooks go to dedicated handle and addWebView methods rather than reportUIEvent.
 */
package com.evvirex.sdk;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class EvvirexUIReports {

	/**
	 * The clicked view becomes the only element of the argument array.
	 */
	public static void reportOnClick(Object listener, Object view) {
		Evvirex.getInstance().reportUIEvent("OnClick", listener, new Object[]{view}, true);
	}

	public static void reportOnItemClick(Object listener, Object name) {
		Evvirex.getInstance().reportUIEvent("OnItemClick", listener, new Object[]{name}, true);
	}

	public static void reportOnListItemClick(Object listener, Object name) {
		Evvirex.getInstance().reportUIEvent("OnListItemClick", listener, new Object[]{name}, true);
	}

	public static void reportOnActionItemClicked(Object listener, Object name) {
		Evvirex.getInstance().reportUIEvent("OnActionItemClicked", listener, new Object[]{name}, true);
	}

	public static void reportOnMenuItemClick(Object listener, Object item) {
		Evvirex.getInstance().reportUIEvent("OnMenuItemClick", listener, new Object[]{item}, true);
	}

	/**
	 * Toast and rotate-cancel reports pass null as the listener, so only the argument array
	 * identifies the source.
	 */
	public static void reportToast(Toast toast) {
		Evvirex.getInstance().reportUIEvent("Toast", null, new Object[]{toast});
	}

	public static void reportStartAnimation(Object obj, Animation animation) {
		Evvirex.getInstance().reportUIEvent("StartAnimation", obj, new Object[]{animation});
	}

	public static void reportRotateAnimationCancel(RotateAnimation animation) {
		Evvirex.getInstance().reportUIEvent("RotateAnimationCancel", null, new Object[]{animation});
	}

	public static void reportSetText(Object listener, CharSequence text) {
		Evvirex.getInstance().reportUIEvent("SetText", listener, new Object[]{text});
	}

	/**
	 * This and the lifecycle hooks below pass null for the argument array, so the listener object
	 * is the only data sent with the tag.
	 */
	public static void reportDoInBackgroundStart(Object listener) {
		Evvirex.getInstance().reportUIEvent("DoInBackgroundStart", listener, null);
	}

	public static void reportDoInBackgroundEnd(Object listener) {
		Evvirex.getInstance().reportUIEvent("DoInBackgroundEnd", listener, null);
	}

	public static void reportOnAttach(Object listener) {
		Evvirex.getInstance().reportUIEvent("OnAttach", listener, null);
	}

	public static void reportOnCreate(Object listener) {
		Evvirex.getInstance().reportUIEvent("OnCreate", listener, null);
	}

	public static void reportOnCreateView(Object listener) {
		Evvirex.getInstance().reportUIEvent("OnCreateView", listener, null);
	}

	public static void reportOnStart(Object listener) {
		Evvirex.getInstance().reportUIEvent("OnStart", listener, null);
	}

	public static void reportOnResume(Object listener) {
		Evvirex.getInstance().reportUIEvent("OnResume", listener, null);
	}

	public static void reportOnPause(Object listener) {
		Evvirex.getInstance().reportUIEvent("OnPause", listener, null);
	}

	public static void reportOnStop(Object listener) {
		Evvirex.getInstance().reportUIEvent("OnStop", listener, null);
	}

	public static void reportOnDestroy(Object listener) {
		Evvirex.getInstance().reportUIEvent("OnDestroy", listener, null);
	}

	/**
	 * Loads by URL go to handleWebViewLoad with the requested URL as given.
	 */
	public static void reportWebViewLoadUrl(Object webView, String url) {
		Evvirex.getInstance().handleWebViewLoad(webView, url);
	}

	/**
	 * Only the WebView reaches the handler, with null in place of a URL; the data, MIME type and
	 * encoding are not forwarded.
	 */
	public static void reportWebViewLoadData(Object webView, String data, String mimeType, String encoding) {
		Evvirex.getInstance().handleWebViewLoadData(webView, null);
	}

	/**
	 * Passes baseUrl where the plain data load passes null, so the handler sees the base URL when
	 * one was given.
	 */
	public static void reportWebViewLoadDataWithBaseURL(Object webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		Evvirex.getInstance().handleWebViewLoadData(webView, baseUrl);
	}

	/**
	 * Client callbacks pass the client, the WebView and the page URL through unchanged; the
	 * favicon is forwarded only at page start.
	 */
	public static void reportWebViewOnPageStarted(Object webViewClient, WebView webView, String url, Bitmap favicon) {
		Evvirex.getInstance().handleWebViewOnPageStarted(webViewClient, webView, url, favicon);
	}

	public static void reportWebViewOnPageFinished(Object webViewClient, WebView webView, String url) {
		Evvirex.getInstance().handleWebViewOnPageFinished(webViewClient, webView, url);
	}

	/**
	 * Registers the WebView together with the client being set on it, through addWebView.
	 */
	public static void reportWebViewSetWebViewClient(Object webView, WebViewClient webViewClient) {
		Evvirex.getInstance().addWebView(webView, webViewClient);
	}
}
