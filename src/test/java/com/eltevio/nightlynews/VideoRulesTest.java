/*
 * Robolectric checks of three video rules from the shared news library. The first covers which
 * URIs count as HLS playlists. The second covers which toast a failed stream shows, depending on
 * whether a network is active. The third checks that analytics timestamps use New York time
 * whatever the device's default zone. Each test builds its own objects, and the third changes the
 * JVM default time zone, restoring it in finally.
 */
package com.eltevio.nightlynews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.brarelia.newsappcommon.R;
import com.brarelia.newsappcommon.analyticssupport.EventTrackerUtil;
import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappcommon.video.NBCExoMediaVideoView;
import com.brarelia.newsappcommon.video.NBCMediaPlayerErrorListener;
import com.brarelia.newsappcommon.video.VideoUtilsKt;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {

    @Test
    public void onlyPlaylistPathsAreHlsStreams() {
        // A query string after .m3u8 still counts, so the rule must look at the URI's path rather
        // than the whole string.
        assertTrue(VideoUtilsKt.isHlsStream(Uri.parse("http://cdn.example/live/master.m3u8?token=1")));
        assertTrue(VideoUtilsKt.isHlsStream(Uri.parse("http://cdn.example/live/list.m3u")));
        // Containing .m3u8 is not enough: the playlist extension has to end the path, so this .mp4
        // clip is rejected.
        assertFalse(VideoUtilsKt.isHlsStream(Uri.parse("http://cdn.example/clips/master.m3u8.mp4")));
        // No path at all is not a stream, and is no crash.
        assertFalse(VideoUtilsKt.isHlsStream(Uri.parse("http://cdn.example")));
    }

    @Test
    public void aStreamThatFailsBeforePlayingTellsWhetherTheNetworkIsDown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NewsItem item = new ObjectMapper().readValue(
                "{\"id\": \"v1\", \"type\": \"Video\", \"contentSrc\": \"http://cdn.example/broken.mp4\"}", NewsItem.class);
        NBCMediaPlayerErrorListener listener = new NBCMediaPlayerErrorListener(item, new NBCExoMediaVideoView(context));

        // The same error codes are passed both times, so only the connectivity state decides which
        // toast appears; onError reports the error as handled by returning true.
        assertTrue(listener.onError(null, 1, -1004));
        assertEquals(context.getString(R.string.network_failure_video), ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the shadow reports no connection, which switches the message
        // to the no-connection string.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(listener.onError(null, 1, -1004));
        assertEquals(context.getString(R.string.network_failure_video_no_conn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoAnalyticsDatesAreEasternWhereverTheDeviceIs() {
        TimeZone device = TimeZone.getDefault();
        // Kiritimati is UTC+14, far from New York, so a timestamp taken in the device zone would
        // differ in both hour and usually date.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            EventTrackerUtil util = new EventTrackerUtil(D.I().getAppVals());
            SimpleDateFormat eastern = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.US);
            eastern.setTimeZone(TimeZone.getTimeZone("America/New_York"));
            // Compared only to the minute: the reported value carries seconds and is taken just
            // after, so startsWith holds unless a minute boundary falls between the two calls.
            String now = eastern.format(new Date());
            String reported = util.getCurrentEasternTime("yyyyMMdd HH:mm:ss");
            assertTrue(now + " / " + reported, reported.startsWith(now));
        } finally {
            // Restoring the default keeps the changed zone from leaking into later tests in the
            // same JVM.
            TimeZone.setDefault(device);
        }
    }
}
