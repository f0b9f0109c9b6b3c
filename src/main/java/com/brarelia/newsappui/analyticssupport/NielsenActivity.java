/*
 * Opens a WebView that fills the screen and loads the opt-out URL from the event tracker, or
 * finishes at once when the tracker returns none.
 */
package com.brarelia.newsappui.analyticssupport;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarelia.newsappcommon.injection.D;

/**
 * Shows Nielsen's opt-out page; with no page configured there is nothing to show.
 */
public class NielsenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = D.I().getEventTracker().getNielsenOptOutUrl();
        // finish does not end onCreate, so the return keeps a WebView from being built for an
        // activity that is closing.
        if (url == null) {
            finish();
            return;
        }
        WebView webView = new WebView(this);
        // A plain WebViewClient makes links the page follows load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }
}
