/*
 * Stand-in for comScore's analytics API (no registry serves it): keeps the app's settings and
 * whether the app is in the foreground, and logs them.
 */
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public class comScore {

    private static String appName;
    private static String customerC2;
    private static String publisherSecret;
    private static boolean foreground;

    public static void setAppContext(Context context) {
    }

    public static void setAppName(String name) { appName = name; }

    public static String getAppName() { return appName; }

    public static void setCustomerC2(String c2) { customerC2 = c2; }

    public static String getCustomerC2() { return customerC2; }

    public static void setPublisherSecret(String secret) { publisherSecret = secret; }

    public static void onEnterForeground() {
        foreground = true;
        Log.d("comScore", "enter foreground");
    }

    public static void onExitForeground() {
        foreground = false;
        Log.d("comScore", "exit foreground");
    }

    public static boolean isForeground() { return foreground; }
}
