/*
 * Builds the top-level settings screen. findPreferences loads the preference XML, adds debug
 * entries in debug mode and looks up each entry by its key. setupClicks then attaches actions to
 * the entries it found: listeners for rating and sharing, and intents for feedback, about,
 * notifications and debug. Those intents carry a "settingType" ordinal that SettingsActivity reads
 * to pick its fragment. setupClicks depends on the fields that findPreferences fills.
 */
package com.brarelia.newsappui.settings;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.brarelia.newsappui.R;
import com.brarelia.newsappui.injection.D;
import com.brarelia.newsappui.utils.ActivityStarter;

public class GeneralSettingsFragment extends SettingsFragment {
    private Preference launchNotifications;
    private Preference rateApp;
    private Preference shareApp;
    private Preference sendFeedback;
    private Preference launchAbout;
    private Preference launchDebug;

    @Override
    protected void findPreferences(String rootKey) {
        // setPreferencesFromResource sets the whole hierarchy for rootKey;
        // addPreferencesFromResource then appends the debug entries to it.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        if (getAppConfig().isDebugMode()) {
            addPreferencesFromResource(R.xml.debug_preference);
        }

        // findPreference returns null for a key not in the loaded hierarchy; each setup method
        // checks for that.
        rateApp = findPreference(getString(R.string.pref_key_rate_app));
        shareApp = findPreference(getString(R.string.pref_key_share_app));
        sendFeedback = findPreference(getString(R.string.pref_key_send_feedback));
        launchNotifications = findPreference(getString(R.string.pref_key_launch_notifications));
        launchAbout = findPreference(getString(R.string.pref_key_launch_about));
        launchDebug = findPreference(getString(R.string.pref_key_launch_debug));
    }

    @Override
    protected void setupClicks() {
        setupRateClick();
        setupFeedbackClick();
        setupShareAppClick();
        setupAboutClick();
        setupNotificationClick();
        setupDebugClick();
    }

    private void setupRateClick() {
        if (rateApp != null) {
            rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    ActivityStarter.startExternalBrowser(getActivity(),
                            Uri.parse(getAppConfig().getAppstoreUrl()));
                    // Returning true marks the click as handled, so no intent is started.
                    return true;
                }
            });
        }
    }

    private void setupFeedbackClick() {
        if (sendFeedback != null) {
            // With no listener set, the preference starts this intent when clicked.
            sendFeedback.setIntent(ActivityStarter.getFeedbackEmailIntent(getActivity()));
        }
    }

    private void setupShareAppClick() {
        if (shareApp != null) {
            shareApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    ActivityStarter.startShareAppEmailIntent(getActivity());
                    return true;
                }
            });
        }
    }

    private void setupAboutClick() {
        if (launchAbout != null) {
            Bundle bundle = new Bundle();
            // The enum ordinal is passed because SettingsActivity compares the extra against
            // ordinals of the same enum.
            bundle.putInt("settingType", SettingsActivity.SettingType.ABOUT_SETTINGS.ordinal());

            launchAbout.setIntent(ActivityStarter.getNewActivityIntent(getActivity(), SettingsActivity.class, bundle));
        }
    }

    private void setupNotificationClick() {
        if (launchNotifications != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("settingType", SettingsActivity.SettingType.NOTIFICATION_SETTINGS.ordinal());

            launchNotifications.setIntent(ActivityStarter.getNewActivityIntent(getActivity(), SettingsActivity.class, bundle));
            // The listener only tracks the open; returning false lets the preference go on to
            // start its intent.
            launchNotifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    D.I().getEventTracker().trackEventOpenNotificationSettingsFromMenu();
                    return false;
                }
            });
        }
    }

    private void setupDebugClick() {
        if (launchDebug != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("settingType", SettingsActivity.SettingType.DEBUG_SETTINGS.ordinal());

            launchDebug.setIntent(ActivityStarter.getNewActivityIntent(getActivity(), SettingsActivity.class, bundle));
        }
    }

    @Override
    protected String getTitle() {
        // Fixed title for the general screen; subclasses can override it.
        return "Settings";
    }
}
