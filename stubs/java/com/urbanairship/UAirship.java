/*
 * Stand-in for Urban Airship's UAirship (push SDK, not served by any registry here): the shared
 * instance holding the PushManager. It takes off through the Autopilot that the manifest names in
 * "com.urbanairship.autopilot", once the application has been created.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.push.PushManager;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;
    private static Application application;

    private final PushManager pushManager;
    private final AirshipConfigOptions configOptions;

    private UAirship(Application app, AirshipConfigOptions options) {
        configOptions = options;
        pushManager = new PushManager(app);
    }

    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sharedAirship;
    }

    public static Context getApplicationContext() {
        return application;
    }

    public static synchronized boolean isFlying() {
        return sharedAirship != null;
    }

    /**
     * Builds the shared instance from the options, registers the push channel, then calls the
     * ready callback on the main thread.
     */
    public static synchronized void takeOff(Application app, AirshipConfigOptions options, final OnReadyCallback callback) {
        // A new Application is a new process (as when Robolectric runs the next test): it takes off anew.
        if (sharedAirship != null && application == app) {
            return;
        }
        application = app;
        final UAirship airship = new UAirship(app, options);
        sharedAirship = airship;
        airship.pushManager.registerChannel();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onAirshipReady(airship);
                }
            });
        }
    }

    /**
     * Reads the autopilot class named in the manifest's meta-data, if any.
     */
    static Autopilot autopilotFor(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            String name = info.metaData == null ? null : info.metaData.getString("com.urbanairship.autopilot");
            return name == null ? null : (Autopilot) Class.forName(name).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return configOptions;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
