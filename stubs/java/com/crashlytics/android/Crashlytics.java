/*
 * Stand-in for Crashlytics (not served): logs the keys and exceptions it would report.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + "=" + value);
    }

    public static void setInt(String key, int value) {
        Log.d("Crashlytics", key + "=" + value);
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal", throwable);
    }
}
