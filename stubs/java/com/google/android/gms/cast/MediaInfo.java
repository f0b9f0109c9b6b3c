/*
 * Stand-in for the Cast SDK's MediaInfo (the Chromecast is a device; the served framework needs
 * Google Play services on one): what a remote player is asked to play.
 */
package com.google.android.gms.cast;

import java.util.List;

public class MediaInfo {

    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private String contentType;
    private int streamType;
    private MediaMetadata metadata;
    private List<MediaTrack> mediaTracks;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() { return contentId; }

    public String getContentType() { return contentType; }

    public int getStreamType() { return streamType; }

    public MediaMetadata getMetadata() { return metadata; }

    public List<MediaTrack> getMediaTracks() { return mediaTracks; }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) { info = new MediaInfo(contentId); }

        public Builder setContentType(String type) { info.contentType = type; return this; }

        public Builder setStreamType(int type) { info.streamType = type; return this; }

        public Builder setMetadata(MediaMetadata metadata) { info.metadata = metadata; return this; }

        public Builder setMediaTracks(List<MediaTrack> tracks) { info.mediaTracks = tracks; return this; }

        /**
         * Returns the info without checks, so a missing content type passes here; the SDK's
         * build() throws IllegalArgumentException.
         */
        public MediaInfo build() { return info; }
    }
}
