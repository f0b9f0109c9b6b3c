package com.brarelia.newsappui.busevents;

/**
 * Asks the activity to show a media item (a video, slideshow or image) of a host story.
 */
public class ShowMediaItemEvent {
    public final String host;
    public final String url;

    public ShowMediaItemEvent(String host, String url) {
        this.host = host;
        this.url = url;
    }
}
