/*
 * Keeps the running Application in a static field set in onCreate; getInstance returns null before
 * that.
 */
package com.eltevio.nightlynews;

import android.app.Application;

public class NightlyNewsApp extends Application {
    public static NightlyNewsApp app;

    public static NightlyNewsApp getInstance() {
        return app;
    }

    @Override
    public void onCreate() {
        app = this;
    }
}
