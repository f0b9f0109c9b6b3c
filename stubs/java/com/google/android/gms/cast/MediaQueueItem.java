/*
 * Stand-in for the Cast SDK's MediaQueueItem: one entry of the remote queue.
 */
package com.google.android.gms.cast;

public class MediaQueueItem {

    private final MediaInfo media;
    private boolean autoplay;
    private double startTime;

    MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() { return media; }

    public boolean getAutoplay() { return autoplay; }

    public double getStartTime() { return startTime; }

    public static class Builder {
        private final MediaQueueItem item;

        public Builder(MediaInfo media) { item = new MediaQueueItem(media); }

        public Builder setAutoplay(boolean autoplay) { item.autoplay = autoplay; return this; }

        public Builder setStartTime(double startTime) { item.startTime = startTime; return this; }

        /**
         * Returns the item without checks; the SDK's build() rejects an invalid start time with
         * IllegalArgumentException.
         */
        public MediaQueueItem build() { return item; }
    }
}
