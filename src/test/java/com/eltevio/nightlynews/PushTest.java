/*
 * Tests push handling end to end through the push library's manager, using the main activity
 * launched in setUp. push() builds a message bundle from alternating keys and values, delivers it,
 * and runs the main thread until delivery completes. One push shows a notification whose content
 * intent opens the story reader on that story. Another push, carrying refreshFeedId, makes the app
 * request that feed, which the test finds among the server requests logged after the push.
 */
package com.eltevio.nightlynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.brarelia.newsappui.R;
import com.brarelia.newsappui.activities.NBCLeftDrawerActivity;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SampleServerTest;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PushTest extends SampleServerTest {

    /**
     * Story URL sent as the url value of the story push.
     */
    private static final String STORM = "http://www.publisher.example/news/storm-closes-coastal-highways";


    @Before
    public void setUp() throws Exception {
        launch("Storm closes coastal highways");
    }

    /**
     * Arguments alternate key, value; the array must have even length, or reading index i + 1 runs
     * past its end.
     */
    private void push(String... keysAndValues) throws Exception {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Notifications are enabled first, so the delivered push produces a visible notification.
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
        java.util.concurrent.Future<?> delivered = UAirship.shared().getPushManager().deliverPush(new PushMessage(bundle));
        // The factory loads the notification's image on the main thread while the push waits.
        host.runUntil(10000, delivered::isDone);
        // The extra 500 ms lets the manager post the notification after delivery completes.
        host.run(500);
    }

    @Test
    public void aStoryPushShowsItsNotificationAndARefreshPushSyncsItsFeed() throws Exception {
        push("com.urbanairship.push.ALERT", "Storm closes coastal highways", "url", STORM);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The story push is the first and only notification at this point, so index 0 is it.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Storm closes coastal highways", shadowOf(shown).getContentText().toString());

        // Tapping it opens that story.
        shown.contentIntent.send();
        // runUntil's boolean result is asserted directly; it is true once the content fragment is
        // the reader showing the story's title.
        assertTrue(host.runUntil(10000, () -> {
            Object f = ((NBCLeftDrawerActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.content_container);
            return f instanceof com.brarelia.newsappui.views.StoryReaderFragment
                    && Screen.texts(((com.brarelia.newsappui.views.StoryReaderFragment) f).getView()).contains("Storm closes coastal highways");
        }));


        // A push with refreshFeedId syncs that feed.
        int before = server.log.size();
        push("refreshFeedId", "politics");
        // Scans only the requests added since the push, returning true on the first GET for the
        // politics feed.
        java.util.concurrent.Callable<Boolean> asked = () -> {
            for (String request : server.log.subList(before, server.log.size())) {
                if (request.startsWith("GET /feed/politics.json")) return true;
            }
            return false;
        };
        host.runUntil(5000, asked);
        // The callable is run again for the assert, so a timeout in runUntil fails here with the
        // whole log as the message.
        assertTrue(server.log.toString(), asked.call());
    }
}
