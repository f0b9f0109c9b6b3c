/*
 * Configures Urban Airship with the app key, secret and FCM sender id read from the default UA
 * mappings, then applies the user's stored push settings to the PushManager once the airship is
 * ready. createAirshipConfigOptions copes with a null D.I() by using an empty map and production
 * mode. onAirshipReady reads D.I() without that check, so it needs the injector to be set. On
 * ready it adds action buttons through an overridable hook, applies notification and quiet-time
 * settings, installs a notification factory and posts a sticky TakeOffEvent on the main thread. On
 * first run it also adds a subscription tag and records in SharedPreferences that it has done so.
 */
package com.brarelia.newsappcommon.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.brarelia.newsappcommon.R;
import com.brarelia.newsappcommon.application.NBCApplication;
import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.notifications.NotificationFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Configures Urban Airship from the app's default mappings and sets up
 * push preferences once the airship is ready.
 */

public class NBCAutopilot extends Autopilot implements UAirship.OnReadyCallback {

    /**
     * Builds the airship configuration from the app key and secrets in the default mappings.
     */
    @Override
    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        // When D.I() is null the map is empty, so every lookup below returns null and the builder
        // gets null keys, secrets and sender id.
        Map<String, String> defaultUAMappings = (D.I() != null)
                ? D.I().getAppVals().getDefaultUAMappings()
                : new HashMap<String, String>();
        String appKey = defaultUAMappings.get("kUrbanAirshipKey");
        String appSecret = defaultUAMappings.get("kUrbanAirshipSecret");
        String appKeyDev = defaultUAMappings.get("kUrbanAirshipKeyDev");
        String appSecretDev = defaultUAMappings.get("kUrbanAirshipSecretDev");
        // The lookup key contains a space and must match the mapping key exactly, or the sender id
        // is null.
        String FCMsenderId = defaultUAMappings.get("kUrbanAirshipGCM sender id");
        // Production is the default: only a present injector whose app config reports debug mode
        // makes this false. For example, with D.I() null, inProduction is true.
        boolean inProduction = (D.I() == null)
                || !D.I().getAppConfig().isDebugMode();

        return new AirshipConfigOptions.Builder()
                .setProductionAppKey(appKey)
                .setProductionAppSecret(appSecret)
                .setDevelopmentAppKey(appKeyDev)
                .setDevelopmentAppSecret(appSecretDev)
                .setInProduction(inProduction)
                .setFcmSenderId(FCMsenderId)
                .build();
    }

    /**
     * Marker event with no fields and a package-private constructor, so only code in this package
     * creates it. Its arrival tells subscribers that onAirshipReady has run.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class TakeOffEvent {
        TakeOffEvent() {
        }
    }

    @Override
    public void onAirshipReady(final UAirship airship) {

        // Precondition: D.I() must be non-null here, unlike in createAirshipConfigOptions.
        NBCApplication application = D.I().getApplication();
        SharedPreferences mPreferences = D.I().getSharedPreferences();
        PushManager pushManager = airship.getPushManager();

        Map<String, String> defaultUAMappings = D.I().getAppVals().getDefaultUAMappings();

        String interactiveType =
                defaultUAMappings.get("com.urbanairship.interactive_type");
        String buttonSettingsId =
                defaultUAMappings.get("buttonId.settings");
        String buttonShareId =
                defaultUAMappings.get("buttonId.share");
        // Buttons are set up before the resources check, so subclasses get them even if that check
        // returns early; any of the ids may be null when the mapping lacks it.
        setupActionButtons(pushManager, interactiveType, buttonSettingsId, buttonShareId);

        // Returning here skips the preferences, quiet time, notification factory, take-off event
        // and first-run tag below.
        if (application.getResources() == null) return;

        // Set enabled values
        boolean notificationsEnabled = mPreferences.getBoolean(application.getResources()
                .getString(R.string.pref_key_notifications), true);
        // Both preferences default to true when never stored, so a fresh install has notifications
        // and quiet time enabled.
        pushManager.setUserNotificationsEnabled(notificationsEnabled);

        boolean quietTimeEnabled = mPreferences.getBoolean(application.getResources()
                .getString(R.string.pref_key_quiet_time), true);
        pushManager.setQuietTimeEnabled(quietTimeEnabled);

        // Set quiet time interval
        if (pushManager.getQuietTimeInterval() == null) {
            // Only the time of day from these parsed Dates matters; 22:00 to 07:00 spans midnight.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm", Locale.US);
            try {
                pushManager.setQuietTimeInterval(sdf.parse("22:00"), sdf.parse("07:00"));
            } catch (ParseException e) {
                // On a parse failure no interval is set, and the null check above runs again on
                // the next ready callback.
                e.printStackTrace();
            }
        }


        // A failure while getting the factory is reported as nonfatal and setup continues; a null
        // factory leaves the PushManager's current one in place.
        try {
            NotificationFactory notificationFactory = D.I().getNotificationFactory();
            if (null != notificationFactory) {
                pushManager.setNotificationFactory(notificationFactory);
            }
        }
        catch (Exception e) {
            D.I().getCrashManager().reportNonfatal(e, "NBCAutoPilot:onAirshipReady");
        }

        // The Handler on the main looper runs the post on the main thread whatever thread calls
        // this; because the event is sticky, subscribers that register later still receive it.
        new Handler(application.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Post the take-off event on the main thread
                D.I().getEventBus().postSticky(new TakeOffEvent());
            }
        });

        NBCLog.i("NEWS_PUSH", "Channel ID: " + pushManager.getChannelId());

        // Preference key to check if we've run the app prior
        String firstRunPrefKey =
                defaultUAMappings.get("isFirstRunPrefKey");
        // Tag for our first run segment
        String firstRunSubscriptionTag =
                defaultUAMappings.get("firstRunSubscriptionTag");

        // Both mapping values must be non-empty; otherwise first-run tagging is skipped and the
        // preference is never written.
        if (!TextUtils.isEmpty(firstRunPrefKey) && !TextUtils.isEmpty(firstRunSubscriptionTag)) {
            // A missing preference counts as a first run; it is set to false after tagging, so the
            // tag is added once unless the preferences are cleared.
            boolean isFirstRun = mPreferences.getBoolean(firstRunPrefKey, true);
            if (isFirstRun) {
                NBCLog.i("NEWS_PUSH", "First Run with Push Tags! Subscribing to: "
                     + firstRunSubscriptionTag);
                // Uses the Urban Airship API to add the tag to the currently running instance
                pushManager.editTags().addTag(firstRunSubscriptionTag).apply();
                // Set the preferences to say that we've run this code already.
                mPreferences.edit().putBoolean(firstRunPrefKey, false).apply();
            }
        }
    }

    /**
     * Override this method to add your own action buttons and custom
     * notification actions.
     */
    protected void setupActionButtons(PushManager pushManager,
                                      String interactiveType,
                                      String buttonSettingsId,
                                      String buttonShareId) {
    }

    /**
     * Early take-off is not allowed.
     */
    @Override
    public boolean allowEarlyTakeOff(Context context) {
        // Returning false for every context turns early take-off off.
        return false;
    }

}
