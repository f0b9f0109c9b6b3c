/*
 * End-to-end Robolectric tests of the app's video and live audio screens against the sample feed
 * server that SampleServerTest starts. openTonightVideo launches the main screen, opens the
 * broadcast's full video and polls until a VideoView under the video container has a URI. The
 * tests then inspect those players through their shadows. State is shared through the injected D
 * singleton's preferences: the day of year stored under lastplaybackdate decides whether a preroll
 * is requested. The audio test reads LiveAudioService's private fields by reflection and calls its
 * callbacks directly.
 */
package com.eltevio.nightlynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.activities.NBCLeftDrawerActivity;
import com.brarelia.newsappui.fragments.VideoPlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.SampleServerTest;
import standin.Screen;
import tv.freewheel.ad.AdManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class VideoTest extends SampleServerTest {

    /**
     * Depth-first walk that adds every VideoView in tree order, so index 0 is the first player
     * laid out; other leaves are ignored.
     */
    static void videoViews(View view, List<VideoView> found) {
        if (view instanceof VideoView) {
            found.add((VideoView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                videoViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Opens the broadcast's full video from the main screen; fills in the players it shows. */
    private NBCLeftDrawerActivity openTonightVideo(List<VideoView> players) {
        // Waits for the main screen to show the broadcast's title, then asks it to show the item
        // by section id and URL.
        NBCLeftDrawerActivity main = launch("Evening report: the week in review");
        main.showItemInSection("broadcast-tonight", "http://www.publisher.example/news/video/tonight-full");
        // The list is cleared on each poll so it holds only the players present when the condition
        // first holds. The runUntil result is not checked, so on timeout the caller simply gets
        // whatever players were last found.
        host.runUntil(8000, () -> {
            players.clear();
            videoViews(main.findViewById(R.id.videoContainer), players);
            for (VideoView v : players) {
                if (shadowOf(v).getVideoURIString() != null) return true;
            }
            return false;
        });
        return main;
    }

    @Test
    public void theDaysFirstVideoSkipsItsPreroll() {
        // Counts the ad contexts before launch so that an unchanged count afterwards proves no ad
        // was requested.
        AdManager ads = (AdManager) AdManager.getInstance(host.app);
        int adRequests = ads.getContexts().size();
        List<VideoView> players = new ArrayList<>();
        openTonightVideo(players);
        // With the preroll skipped, the first player is given the clip URL directly.
        assertEquals(server.baseUrl() + "/media/clip2.mp4", shadowOf(players.get(0)).getVideoURIString());
        assertEquals(adRequests, ads.getContexts().size());
        // Playing stores today's day of year, the value the next test seeds to make its video not
        // the day's first; the default 0 appears only if nothing was written.
        assertEquals(java.util.Calendar.getInstance(java.util.Locale.US).get(java.util.Calendar.DAY_OF_YEAR),
                D.I().getSharedPreferences().getInt("lastplaybackdate", 0));
    }

    /** What the trackers report to the app's analytics log. */
    public static class AnalyticsLog {
        /**
         * has() locks the list while streaming because iterating a synchronized list requires
         * holding its lock; adds alone are guarded by the wrapper.
         */
        public final List<String> messages = java.util.Collections.synchronizedList(new ArrayList<>());

        /**
         * Registered on the app's event bus by the test; keeps the text of each DebugHelper
         * message it receives.
         */
        public void onEvent(com.brarelia.newsappcommon.utils.DebugHelper.MessageEvent event) {
            messages.add(event.getMessage());
        }

        boolean has(String start) {
            synchronized (messages) {
                return messages.stream().anyMatch(m -> m.startsWith(start));
            }
        }
    }

    @Test
    public void aVideoPlaysAfterItsPrerollWithItsCaptions() throws Exception {
        AnalyticsLog analytics = new AnalyticsLog();
        D.I().getEventBus().register(analytics);
        // The day's first video skips its ad; this one is not the first.
        D.I().getSharedPreferences().edit().putInt("lastplaybackdate",
                java.util.Calendar.getInstance(java.util.Locale.US).get(java.util.Calendar.DAY_OF_YEAR)).apply();
        // Captions must be on for the player to fetch the .srt file checked below.
        D.I().getSharedPreferences().edit().putBoolean("VideoCaptionsEnabled", true).apply();
        List<VideoView> players = new ArrayList<>();
        NBCLeftDrawerActivity main = openTonightVideo(players);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.videoContainer) instanceof VideoPlayerFragment);
        AdManager ads = (AdManager) AdManager.getInstance(host.app);
        // Because today's date is already stored, the latest ad context must show a request.
        assertTrue(ads.getContexts().get(ads.getContexts().size() - 1).getRequested());
        boolean playing = false;
        // Any found player may carry the clip, so the loop ORs over all of them; the failure
        // message is the player count.
        for (VideoView v : players) {
            playing |= (server.baseUrl() + "/media/clip2.mp4").equals(shadowOf(v).getVideoURIString());
        }
        assertTrue(String.valueOf(players.size()), playing);

        // The player is ready: the captions are fetched for it.
        VideoView player = players.get(0);
        // Passing a new MediaPlayer to the prepared listener makes the app treat the player as
        // ready; the app sets its timed-text listener on this mp, which is read back below.
        android.media.MediaPlayer mp = new android.media.MediaPlayer();
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        // The caption fetch is confirmed through the server's request log.
        host.runUntil(3000, () -> server.log.contains("GET /media/clip1.srt -> 200"));
        assertTrue(server.log.toString(), server.log.contains("GET /media/clip1.srt -> 200"));
        // Runs the looper a little longer so tracker events posted after preparation reach the log
        // before it is checked.
        host.run(300);
        // The trackers got the page and the video's start.
        for (String event : new String[] {"GA trackPage", "Adobe trackPage", "GA trackEvent - KPI - VOD Clip Start",
                "comScore trackStreamSenseEvent - play", "Heartbeat trackPlay"}) {
            assertTrue(event + " in " + analytics.messages, analytics.has(event));
        }
        // Runs of blank lines between cues are cut to one in the file the player reads.
        String srt = new String(java.nio.file.Files.readAllBytes(new java.io.File(host.app.getCacheDir(), "video_captions.srt").toPath()), "UTF-8");
        // Cue 1's text must be followed by exactly one blank line and then cue 2's number.
        assertTrue(srt, srt.contains("Good evening.\n\n2\n"));
        // The player's timed text reaches the caption line.
        android.media.MediaPlayer.OnTimedTextListener timedText =
                org.robolectric.util.ReflectionHelpers.getField(mp, "mOnTimedTextListener");
        // The TimedText is built by reflection with a doubled space and a null Rect; the caption
        // view must show the text with single spacing.
        timedText.onTimedText(mp, org.robolectric.util.ReflectionHelpers.callConstructor(android.media.TimedText.class,
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "Good  evening."),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.graphics.Rect.class, null)));
        android.widget.TextView caption = (android.widget.TextView) main.findViewById(R.id.captionText);
        assertEquals("Good evening.", caption.getText().toString());
        assertEquals(View.VISIBLE, caption.getVisibility());

        // At its end the pager moves to the next video of the playlist.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        // Runs the looper so the work the completion posted takes effect before the pager index is
        // read; index 1 is the playlist's next video.
        host.run(500);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.video_pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theLiveAudioCardPlaysTheStreamWithItsNotification() throws Exception {
        String stream = server.baseUrl() + "/media/live.mp3";
        // addMediaInfo is static in Robolectric, so the throwaway player only gives access to it.
        // Without this entry the shadow player cannot prepare the data source; 60000 is the
        // duration and 100 the preparation delay.
        shadowOf(new android.media.MediaPlayer()).addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(host.app, android.net.Uri.parse(stream)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 100));
        launch("Nightly News Radio");
        // Taps the radio card, as a finger would, on the launched main screen.
        Screen.tap(host.current().getWindow().getDecorView(), "Nightly News Radio");
        // Waits until the audio activity is current and its media controller is attached, which
        // means it has connected to the service's session.
        host.runUntil(5000, () -> host.current() instanceof com.brarelia.newsappui.activities.LiveAudioActivity
                && android.support.v4.media.session.MediaControllerCompat.getMediaController(host.current()) != null);
        android.app.Activity screen = host.current();
        assertTrue(screen instanceof com.brarelia.newsappui.activities.LiveAudioActivity);

        // Play. Robolectric's media session keeps transport controls from reaching the service's
        // session, so the test hands the press on as the system would.
        android.app.Service service = host.services.get(com.brarelia.newsappui.utils.LiveAudioService.class).get();
        android.support.v4.media.session.MediaSessionCompat.Callback callback =
                org.robolectric.util.ReflectionHelpers.getField(service, "mediaSessionCallback");
        android.support.v4.media.session.MediaSessionCompat session =
                org.robolectric.util.ReflectionHelpers.getField(service, "mediaSession");
        // Passes the stream URL from the app config; the log check below expects it to resolve to
        // the server's live.mp3.
        callback.onPlayFromUri(android.net.Uri.parse(D.I().getAppConfig().getConfig().getLiveAudioStream().getStreamUrl()), null);
        host.runUntil(5000, () -> session.getController().getPlaybackState().getState()
                == android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING);
        assertEquals(android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());
        assertTrue(session.isActive());
        assertTrue(server.log.toString(), server.log.contains("GET /media/live.mp3 -> 200"));
        android.app.NotificationManager notifications = (android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // While playing, the first action of the service's notification is Stop.
        android.app.Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Stop", shown.actions[0].title.toString());

        // A duck lowers the stream and focus coming back restores it.
        android.media.MediaPlayer player = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(service, "audioPlayer"), "mediaPlayer");
        // The service itself implements the focus listener, so focus changes are delivered by
        // calling it directly.
        android.media.AudioManager.OnAudioFocusChangeListener focus = (android.media.AudioManager.OnAudioFocusChangeListener) service;
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking must lower the volume to about 0.3 rather than pause playback.
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.01f);
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.01f);

        // The notification's Stop stops the stream; its close ends the service and the notification.
        host.startService(shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        // Runs the looper so the Stop intent is handled before the session state is read.
        host.run(300);
        assertEquals(android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED, session.getController().getPlaybackState().getState());
        // The notification is read again because it is replaced after stopping; its first action
        // now offers Play.
        shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Play", shown.actions[0].title.toString());
        host.startService(shadowOf(shown.deleteIntent).getSavedIntent());
        host.run(300);
        // Sending the delete intent must end the service and clear every notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
