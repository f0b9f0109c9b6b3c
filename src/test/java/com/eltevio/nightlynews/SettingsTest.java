package com.eltevio.nightlynews;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
        host.start(new Intent().setClassName(host.app, SettingsActivity.class.getName()));
        host.run(500);
    }

    private void tap(String text) {
        host.runUntil(3000, () -> Screen.find(host.current().getWindow().getDecorView(), text) != null);
        Screen.tap(host.current().getWindow().getDecorView(), text);
        host.run(300);
    }

    @Test
    public void theNotificationSwitchesReachThePushService() {
        PushManager push = UAirship.shared().getPushManager();
        push.setUserNotificationsEnabled(false);
        push.setQuietTimeEnabled(false);
        tap("Notifications");
        tap("Breaking news alerts");
        assertTrue(push.getUserNotificationsEnabled());
        // Quiet time follows the alerts switch.
        tap("Quiet time");
        assertTrue(push.isQuietTimeEnabled());
        tap("Breaking news alerts");
        assertFalse(push.getUserNotificationsEnabled());
    }

    @Test
    public void aboutOpensTheConfigsLinks() {
        tap("About");
        tap("Privacy policy");
        Intent browser = host.elsewhere.get(host.elsewhere.size() - 1);
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.baseUrl() + "/old/privacy.html"));
        assertFalse(host.current().isFinishing());
    }
}
