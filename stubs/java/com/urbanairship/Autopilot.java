/*
 * Stand-in for Urban Airship's Autopilot: the app subclass named in the manifest builds the
 * config options and is told when the airship is ready.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public abstract class Autopilot implements UAirship.OnReadyCallback {

    /**
     * Takes off with the autopilot the manifest names; does nothing without one. UAirship.takeOff
     * skips an app that has already taken off.
     */
    public static void automaticTakeOff(Context context) {
        Autopilot autopilot = UAirship.autopilotFor(context);
        if (autopilot == null) {
            return;
        }
        Application app = (Application) context.getApplicationContext();
        UAirship.takeOff(app, autopilot.createAirshipConfigOptions(app), autopilot);
    }

    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        return new AirshipConfigOptions.Builder().build();
    }

    @Override
    public void onAirshipReady(UAirship airship) {
    }

    public boolean allowEarlyTakeOff(Context context) {
        return true;
    }
}
