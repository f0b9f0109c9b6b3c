/*
 * Stand-in for the YouTube Android Player API's YouTubeApiServiceUtil: the stand-in service is
 * always there.
 */
package com.google.android.youtube.player;

import android.content.Context;

public class YouTubeApiServiceUtil {
    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SUCCESS;
    }
}
