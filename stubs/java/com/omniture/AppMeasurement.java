/*
 * Stand-in for Omniture's AppMeasurement jar (not served): keeps the variables the app sets and
 * logs each page view and link it tracks.
 */
package com.omniture;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppMeasurement {

    public String account;
    public String pageName;
    public String pageURL;
    public String currencyCode;
    public String charSet;
    public boolean debugTracking;
    public String trackingServer;
    public String linkTrackVars;
    public String channel;
    public String prop1;
    public String prop2;
    public String prop3;

    private final List<String> tracked = new ArrayList<>();

    public AppMeasurement(Application application) {
    }

    public void track() {
        record("page " + pageName + " " + channel + " " + prop1 + " " + prop2 + " " + prop3);
    }

    public void trackLink(String url, String linkType, String linkName) {
        record("link " + linkType + " " + linkName + " " + channel + " " + prop1);
    }

    /**
     * Only keeps and logs the hit, whereas the real library sends it to the tracking server.
     */
    private void record(String hit) {
        tracked.add(hit);
        Log.d("AppMeasurement", account + " " + hit);
    }

    public List<String> getTracked() {
        return tracked;
    }
}
