/*
 * Stand-in for ExoMedia 2.x's RenderBuilder: what a URI is played as.
 */
package com.devbrackets.android.exomedia.builder;

import android.content.Context;
import android.net.Uri;

import com.devbrackets.android.exomedia.util.MediaUtil;

/**
 * Only holds the URI and media type; unlike the library's RenderBuilder, it builds no renderers.
 */
public class RenderBuilder {

    private final Uri uri;
    private final MediaUtil.MediaType mediaType;

    public RenderBuilder(Context context, Uri uri, MediaUtil.MediaType mediaType) {
        this.uri = uri;
        this.mediaType = mediaType;
    }

    public Uri getUri() {
        return uri;
    }

    public MediaUtil.MediaType getMediaType() {
        return mediaType;
    }
}
