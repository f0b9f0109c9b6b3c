/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (a jar no registry
 * serves).
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING, SERVICE_DISABLED, INVALID_APPLICATION_SIGNATURE
}
