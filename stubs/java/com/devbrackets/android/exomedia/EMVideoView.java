/*
 * Stand-in for ExoMedia 2.x's EMVideoView (no registry serves that API): a frame holding an
 * android.widget.VideoView that does the playback. ExoPlayer listeners hear the state changes
 * (2 preparing, 3 buffering, 4 ready, 5 ended) and errors.
 */
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.devbrackets.android.exomedia.builder.RenderBuilder;
import com.devbrackets.android.exomedia.listener.CaptionListener;
import com.devbrackets.android.exomedia.listener.ExoPlayerListener;
import com.devbrackets.android.exomedia.util.MediaUtil;


/**
 * Plays only through android.widget.VideoView, whereas the library's EMVideoView uses ExoPlayer on
 * devices that support it.
 */
public class EMVideoView extends FrameLayout {

    private final VideoView videoView;
    private final PlayerEvents events = new PlayerEvents() {
        @Override
        boolean isPlaying() {
            return videoView.isPlaying();
        }
    };
    private Uri videoUri;
    private CaptionListener captionListener;
    private boolean captionsEnabled;

    public EMVideoView(Context context) {
        this(context, null, 0);
    }

    public EMVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EMVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(events);
        videoView.setOnCompletionListener(events);
        videoView.setOnErrorListener(events);
    }

    public void setVideoURI(Uri uri) {
        setVideoURI(uri, (RenderBuilder) null, null);
    }

    public void setVideoURI(Uri uri, MediaUtil.MediaType mediaType) {
        setVideoURI(uri, mediaType, null);
    }

    public void setVideoURI(Uri uri, MediaUtil.MediaType mediaType, String captionsUri) {
        setVideoURI(uri, uri == null ? null : new RenderBuilder(getContext(), uri, mediaType), captionsUri);
    }

    /**
     * Starts preparing the URI; a null URI releases the player.
     */
    public void setVideoURI(Uri uri, RenderBuilder renderBuilder, String captionsUri) {
        // renderBuilder and captionsUri go unused here, so the media type and captions given
        // through the other overloads change nothing.
        videoUri = uri;
        if (uri == null) {
            videoView.stopPlayback();
            return;
        }
        events.stateChanged(2);
        videoView.setVideoURI(uri);
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public void start() {
        videoView.start();
        // Reports buffering (3) at once, and pause reports ready (4), whatever the player is
        // doing; the library passes on ExoPlayer's own states.
        events.stateChanged(3);
    }

    public void pause() {
        videoView.pause();
        events.stateChanged(4);
    }

    public void stopPlayback() {
        videoView.stopPlayback();
        events.stateChanged(1);
    }

    public void release() {
        // Only stops playback; nothing is freed, unlike the library's release().
        videoView.stopPlayback();
    }

    public void seekTo(int milliSeconds) {
        videoView.seekTo(milliSeconds);
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public long getDuration() {
        return videoView.getDuration();
    }

    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        events.completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        events.errorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        events.preparedListener = listener;
    }

    public void addExoPlayerListener(ExoPlayerListener listener) {
        events.exoPlayerListeners.add(listener);
    }

    public void removeExoPlayerListener(ExoPlayerListener listener) {
        events.exoPlayerListeners.remove(listener);
    }

    /**
     * Only stores the flag: no cue ever reaches the caption listener in this stub.
     */
    public void setCaptionsEnabled(boolean enabled) {
        captionsEnabled = enabled;
    }

    public boolean getCaptionsEnabled() {
        return captionsEnabled;
    }

    public void setCaptionsListener(CaptionListener listener) {
        captionListener = listener;
    }
}
