/*
 * Stand-in for the Cast SDK's MediaTrack: a caption track.
 */
package com.google.android.gms.cast;

public class MediaTrack {

    public static final int TYPE_TEXT = 1;
    public static final int SUBTYPE_CAPTIONS = 2;

    private final long id;
    private final int type;
    private String name;
    private int subtype;
    private String contentId;
    private String language;

    MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() { return id; }

    public int getType() { return type; }

    public String getName() { return name; }

    public int getSubtype() { return subtype; }

    public String getContentId() { return contentId; }

    public String getLanguage() { return language; }

    public static class Builder {
        private final MediaTrack track;

        public Builder(long id, int type) { track = new MediaTrack(id, type); }

        public Builder setName(String name) { track.name = name; return this; }

        /**
         * Accepts a subtype on any track type; the SDK throws IllegalArgumentException unless the
         * track is of type text.
         */
        public Builder setSubtype(int subtype) { track.subtype = subtype; return this; }

        public Builder setContentId(String contentId) { track.contentId = contentId; return this; }

        public Builder setLanguage(String language) { track.language = language; return this; }

        public MediaTrack build() { return track; }
    }
}
