/*
 * Drives the settings activity and checks that its choices reach the push library's manager. tap()
 * waits until a text appears under the current window before tapping it, so steps that open new
 * screens or dialogs can be chained. Tests cover the alert and quiet-time switches, the quiet-time
 * start picker, the push tags edited on the debug screen, and the About screen's privacy link,
 * which leaves the app as an intent recorded in host.elsewhere.
 */
package com.eltevio.nightlynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TimePicker;

import com.brarelia.newsappui.settings.SettingsActivity;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SampleServerTest;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SettingsTest extends SampleServerTest {

    @Before
    public void setUp() throws Exception {
        // The settings activity is started by class name, and the run gives its first screen time
        // to show.
        host.start(new Intent().setClassName(host.app, SettingsActivity.class.getName()));
        host.run(500);
    }

    private void tap(String text) {
        // Preference screens and dialogs can appear after a delay, so the tap waits up to 3000 ms
        // for the text to exist.
        host.runUntil(3000, () -> Screen.find(host.current().getWindow().getDecorView(), text) != null);
        Screen.tap(host.current().getWindow().getDecorView(), text);
        host.run(300);
    }

    @Test
    public void theNotificationSwitchesReachThePushService() {
        PushManager push = UAirship.shared().getPushManager();
        // Both push settings start off, so each tap below has a known effect.
        push.setUserNotificationsEnabled(false);
        push.setQuietTimeEnabled(false);
        tap("Notifications");
        tap("Breaking news alerts");
        assertTrue(push.getUserNotificationsEnabled());
        // Quiet time follows the alerts switch.
        tap("Quiet time");
        // Quiet time can be switched on only once alerts are on.
        assertTrue(push.isQuietTimeEnabled());
        tap("Breaking news alerts");
        // Tapping the alerts switch again turns notifications back off.
        assertFalse(push.getUserNotificationsEnabled());
    }

    private android.app.Dialog dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    @Test
    public void quietTimeAndPushTagsReachThePushService() {
        PushManager push = UAirship.shared().getPushManager();
        push.setUserNotificationsEnabled(true);
        push.setQuietTimeEnabled(true);
        tap("Notifications");
        tap("Quiet time starts");
        // The picker is found inside the latest dialog, and the time is set to 22:15 before
        // confirming.
        TimePicker picker = (TimePicker) Screen.find(dialog().getWindow().getDecorView(), TimePicker.class);
        picker.setHour(22);
        picker.setMinute(15);
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        java.util.Calendar start = java.util.Calendar.getInstance();
        // Element 0 of the quiet-time interval is its start, read here in the default calendar
        // zone.
        start.setTime(push.getQuietTimeInterval()[0]);
        assertEquals(22, start.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(15, start.get(java.util.Calendar.MINUTE));

        // The debug screen, which a debuggable build's General settings link to, edits the push tags.
        host.start(new Intent().setClassName(host.app, SettingsActivity.class.getName())
                .putExtra("settingType", SettingsActivity.SettingType.DEBUG_SETTINGS.ordinal()));
        tap("Push tags");
        EditText tags = (EditText) Screen.find(dialog().getWindow().getDecorView(), EditText.class);
        // The input has spaces around a comma and a repeated tag; the saved set holds each tag
        // once with spaces trimmed.
        tags.setText("politics , weather,politics");
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("politics", "weather")), push.getTags());
    }

    @Test
    public void aboutOpensTheConfigsLinks() {
        tap("About");
        tap("Privacy policy");
        Intent browser = host.elsewhere.get(host.elsewhere.size() - 1);
        // The privacy link is built from the server's base URL in the app config and opened
        // outside the app.
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.baseUrl() + "/old/privacy.html"));
        // Opening the link leaves the settings activity running.
        assertFalse(host.current().isFinishing());
    }
}
