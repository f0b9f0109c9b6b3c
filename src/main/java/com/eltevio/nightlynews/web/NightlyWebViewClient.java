package com.eltevio.nightlynews.web;

import android.webkit.WebViewClient;

/**
 * With a client set, links followed in a NightlyNewsWebView load in that view, not in a browser.
 */
public class NightlyWebViewClient extends WebViewClient {
}
