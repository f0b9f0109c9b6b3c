/*
 * Hosts one settings fragment in R.id.settings_content, chosen by the "settingType" ordinal in the
 * launch extras, and falls back to the general settings when no other type matches. onCreate also
 * locks the screen to portrait on layouts that are not large, tracks the open and sets the action
 * bar text color. The overridden setContentView supplies the layout and makes its toolbar the
 * action bar.
 */
package com.brarelia.newsappui.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;

import com.brarelia.newsappui.R;
import com.brarelia.newsappui.activities.NBCActivity;

public class SettingsActivity extends NBCActivity {

    public enum SettingType {
        GENERAL_SETTINGS,
        NOTIFICATION_SETTINGS,
        ABOUT_SETTINGS,
        DEBUG_SETTINGS
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep portrait unless on a large layout
        if (!getResources().getBoolean(R.bool.isLargeLayout)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Stays true when there are no extras or the type is neither notification, about nor
        // debug.
        boolean addGeneralFragment = true;
        if (getIntent().getExtras() != null) {
            // if we need to go to the notification settings screen directly instead of the general one
            if (getIntent().getExtras().getInt("settingType") == SettingType.NOTIFICATION_SETTINGS.ordinal()) {
                // replace leaves a single fragment in the container, even when the recreated
                // activity has restored an earlier one.
                getSupportFragmentManager().beginTransaction().replace(R.id.settings_content, new NotificationSettingsFragment()).commit();
                addGeneralFragment = false;
            } else if (getIntent().getExtras().getInt("settingType") == SettingType.ABOUT_SETTINGS.ordinal()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.settings_content, new AboutSettingsFragment()).commit();
                addGeneralFragment = false;
            } else if (getIntent().getExtras().getInt("settingType") == SettingType.DEBUG_SETTINGS.ordinal()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.settings_content, new DebugSettingsFragment()).commit();
                addGeneralFragment = false;
            }
        }

        if (addGeneralFragment) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_content, new GeneralSettingsFragment()).commit();
        }

        //Track this event with Analytics.
        eventTracker.trackEventMenuOpenSettings();

        // Runs after the fragment transaction, for every settings type.
        setActionBarTextColor(ContextCompat.getColor(this, R.color.settings_text));
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
