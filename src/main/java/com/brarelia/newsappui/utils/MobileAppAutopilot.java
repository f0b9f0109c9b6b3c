/*
 * Registers a group of notification action buttons, share and settings, with the push library's
 * PushManager under the given category. Both buttons open the app in the foreground when tapped.
 */
package com.brarelia.newsappui.utils;

import android.text.TextUtils;

import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappcommon.push.NBCAutopilot;
import com.brarelia.newsappui.R;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.notifications.NotificationActionButton;
import com.urbanairship.push.notifications.NotificationActionButtonGroup;

/**
 * UI-aware autopilot for push
 */

public class MobileAppAutopilot extends NBCAutopilot {


    @Override
    protected void setupActionButtons(PushManager pushManager, String category, String
            actionSettingsID, String actionSHareingID) {
        // If the category or either button ID is empty, nothing is registered and a warning is
        // logged.
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(actionSettingsID) || TextUtils
                .isEmpty(actionSHareingID)) {
            NBCLog.w("NEWS_PUSH", "Action buttons not set up! Need non-empty IDs");
            return;
        }

        NotificationActionButton settingsAction = new NotificationActionButton
                .Builder(actionSettingsID)
                .setLabel(R.string.action_settings)
                .setIcon(R.drawable.btn_settings) // Icon for the action button
                .setPerformsInForeground(true)
                .build();

        NotificationActionButton shareAction = new NotificationActionButton.Builder
                (actionSHareingID)
                .setLabel(R.string.share)
                .setIcon(R.drawable.btn_share) // Icon for the action button
                .setPerformsInForeground(true)
                .build();

        // Notifications sent with this category show the share button and the settings button in
        // the order they are added here.
        pushManager.addNotificationActionButtonGroup(category,
            new NotificationActionButtonGroup.Builder()
                .addNotificationActionButton(shareAction)
                .addNotificationActionButton(settingsAction)
                .build()
        );
    }
}
