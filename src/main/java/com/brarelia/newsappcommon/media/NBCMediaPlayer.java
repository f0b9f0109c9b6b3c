package com.brarelia.newsappcommon.media;

/**
 * A player the analytics trackers follow: its progress is the playhead in milliseconds.
 */
public interface NBCMediaPlayer {
    long getProgress();
}
