/*
 * Stand-in for ExoMedia 2.x's MediaUtil: the media types and their MIME types.
 */
package com.devbrackets.android.exomedia.util;

public class MediaUtil {

    public enum MediaType {
        HLS("application/x-mpegurl"),
        MP4("video/mp4"),
        UNKNOWN("");

        private final String mimeType;

        MediaType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }
}
