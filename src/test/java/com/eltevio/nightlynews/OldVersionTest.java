/*
 * Exercises the NightlyNews activity. That activity shows category pages in a ViewFlipper beside a
 * strip of playlist entries, and it is started directly by class name. Each test waits until the
 * first category's page shows a known headline, then drives the activity. The tests cover flinging
 * between pages, building and choosing options menu items, expanding a video row that plays after
 * an ad, forcing the playlist reload on resume, and delivering the activity's broadcasts by hand.
 * Intents that leave the app are read from host.elsewhere, and requests are read from the server's
 * log.
 */
package com.eltevio.nightlynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.eltevio.nightlynews.activities.NightlyNews;
import com.eltevio.nightlynews.activities.NightlyNewsVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.SampleServerTest;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class OldVersionTest extends SampleServerTest {

    private NightlyNews nightlyNews;

    @Before
    public void openNightlyNews() {
        // A new process: the playlist index has not been loaded yet.
        NightlyNewsResources.loadedTime = 0;
        // The activity is started by explicit class name, not through a launcher intent.
        nightlyNews = (NightlyNews) host.start(new Intent().setClassName(host.app, NightlyNews.class.getName()));
        // A 10-second wait allows the playlist index and the first category to load before any
        // test runs.
        host.runUntil(10000, () -> Screen.texts(flipper()).contains("Tonight: storm closes coastal highways"));
    }

    private ViewFlipper flipper() {
        // Looked up on each call, so rebuilt pages are always read from the current flipper.
        return (ViewFlipper) nightlyNews.findViewById(R.id.flipper);
    }

    /**
     * Sends a down, a move and an up event 20 ms apart at y = 100. Going from 350 to 50 covers 300
     * px in 20 ms, fast enough to count as a right-to-left fling that shows the next page.
     */
    private void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void categoriesShowAFlingChangesCategoryAndTheMenuActs() {
        assertEquals(Arrays.asList("Latest Program", "In Depth"), Screen.texts(nightlyNews.findViewById(R.id.playlists)));
        fling(flipper().getCurrentView(), 350, 50);
        host.runUntil(3000, () -> Screen.texts(flipper()).contains("Inside the transit vote"));
        // Child 1 is the second category, which the fling brought into view.
        assertEquals(1, flipper().getDisplayedChild());
        assertFalse(Screen.texts(flipper()).contains("Tonight: storm closes coastal highways"));

        // The menu is built by hand and passed through create and then prepare, in the order the
        // system uses.
        RoboMenu menu = new RoboMenu(nightlyNews);
        nightlyNews.onCreateOptionsMenu(menu);
        nightlyNews.onPrepareOptionsMenu(menu);
        // Item 3, Show in Browser, is disabled while a playlist page is shown.
        assertFalse(menu.getItem(3).isEnabled());
        // Item id 2 sends the feedback email, and the resulting intent is the last one recorded in
        // host.elsewhere.
        nightlyNews.onOptionsItemSelected(menu.findItem(2));
        host.run(200);
        Intent feedback = host.elsewhere.get(host.elsewhere.size() - 1);
        assertEquals("app.feedback@newsapp.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The blog's strip entry shows its web page, which Show in Browser hands to the browser.
        ((ViewGroup) nightlyNews.findViewById(R.id.playlists)).getChildAt(2).performClick();
        host.run(300);
        // The enabled state is set in onPrepareOptionsMenu, so the menu is prepared again after
        // the blog page is shown.
        nightlyNews.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(3).isEnabled());
        nightlyNews.onOptionsItemSelected(menu.findItem(3));
        host.run(200);
        assertEquals("http://blog.news.example", host.elsewhere.get(host.elsewhere.size() - 1).getDataString());
    }

    @Test
    public void aVideoRowPlaysItsVideoAfterTheAd() {
        // The ad manifest loads beside the playlists.
        host.runUntil(5000, () -> com.eltevio.nightlynews.adsupport.AdController.getInstance().site_zones != null);
        // The first category's page is a ListView of video rows.
        ListView list = (ListView) flipper().getCurrentView();
        // The expanded row shows the video's length (130 s), whatever the device's zone.
        java.util.TimeZone device = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        View row;
        try {
            // Clicking row 0 expands it; 130 s shows as 02:10 (2 minutes 10 seconds).
            list.performItemClick(list.getChildAt(0), 0, 0);
            host.run(300);
            row = list.getChildAt(0);
            assertTrue(Screen.texts(row).toString(), Screen.texts(row).contains("02:10"));
        } finally {
            // Restoring in finally keeps the changed zone from leaking into later tests, even when
            // the assert fails.
            java.util.TimeZone.setDefault(device);
        }
        // The expanded row's play button.
        ImageView play = null;
        // Takes the first clickable ImageView among the expanded row's touchables as its play
        // button; the null check keeps the first one found.
        for (View v : row.getTouchables()) {
            if (v instanceof ImageView && v.hasOnClickListeners() && play == null) play = (ImageView) v;
        }
        play.performClick();
        host.runUntil(10000, () -> host.current() instanceof NightlyNewsVideoPlayer
                && shadowOf((VideoView) host.current().findViewById(R.id.surface_view)).getVideoPath() != null);
        VideoView video = (VideoView) host.current().findViewById(R.id.surface_view);
        // The video path carries the ad's preroll value as a query parameter on the clip URL.
        assertEquals(server.baseUrl() + "/old/media/clip.mp4?preroll=sponsor", shadowOf(video).getVideoPath());
        // The log shows that the ad request was made and answered before playback.
        assertTrue(server.log.toString(), server.log.contains("GET /old/ad -> 200"));
    }

    @Test
    public void anHourlyReloadRebuildsEachPageOnce() {
        ViewGroup strip = (ViewGroup) nightlyNews.findViewById(R.id.playlists);
        // The page count before the reload is the baseline for the rebuilt strip and flipper.
        int pages = flipper().getChildCount();
        // Setting the load time to 0 makes the index look stale, so resuming triggers the hourly
        // reload.
        NightlyNewsResources.loadedTime = 0;
        host.stack.get(host.stack.size() - 1).pause().resume();
        // Waits until the strip holds as many entries as before and the first page's headline is
        // back.
        host.runUntil(10000, () -> strip.getChildCount() == pages
                && Screen.texts(flipper()).contains("Tonight: storm closes coastal highways"));
        assertEquals(pages, flipper().getChildCount());
        // Equal counts show the reload rebuilt each page once, one flipper page per strip entry,
        // with none added twice.
        assertEquals(strip.getChildCount(), flipper().getChildCount());
    }

    /**
     * Delivers a broadcast to the receivers NightlyNews registered. Android hands such a receiver
     * the activity that registered it as its context; Robolectric hands it the activity's base
     * context, so the delivery is made here as Android makes it.
     */
    private void broadcast(String action) {
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(host.app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().matchAction(action)) {
                wrapper.getBroadcastReceiver().onReceive(nightlyNews, new Intent(action));
            }
        }
        // The 100 ms run lets UI work posted by the receiver take effect before the caller checks
        // views.
        host.run(100);
    }

    @Test
    public void theBroadcastsReachTheReceiver() {
        View progress = nightlyNews.findViewById(R.id.progressBar);
        broadcast(NightlyNewsReceiver.START_PROGRESS_INDICATOR);
        // The start action shows the progress bar; the stop action hides it as INVISIBLE, not
        // GONE.
        assertEquals(View.VISIBLE, progress.getVisibility());
        broadcast(NightlyNewsReceiver.STOP_PROGRESS_INDICATOR);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // SHOW_AND_KILL shows the network-failure dialog, and its negative button finishes the
        // activity.
        broadcast(NightlyNewsReceiver.SHOW_AND_KILL);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains(host.app.getString(R.string.network_failure)));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertTrue(nightlyNews.isFinishing());
    }
}
