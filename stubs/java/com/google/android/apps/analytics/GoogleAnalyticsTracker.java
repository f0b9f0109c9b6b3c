/*
 * Stand-in for the old Google Analytics for Android tracker jar (not served): keeps the hits it
 * is given until dispatch, and logs them.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private final List<String> pending = new ArrayList<>();
    private String accountId;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * dispatchPeriod is ignored, so hits leave only on an explicit dispatch(), unlike the
     * library's timed dispatch.
     */
    public void start(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
    }

    public void trackEvent(String category, String action, String label, int value) {
        pending.add("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void trackPageView(String page) {
        pending.add("page " + page);
    }

    /**
     * Only logs and clears the hits; nothing is sent.
     */
    public boolean dispatch() {
        for (String hit : pending) {
            Log.d("GoogleAnalyticsTracker", accountId + " " + hit);
        }
        pending.clear();
        return true;
    }

    public List<String> getPending() {
        return pending;
    }

    public void stop() {
        accountId = null;
    }
}
