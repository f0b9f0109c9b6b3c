/*
 * Stand-in for ExoMedia 2.x's EMAudioPlayer: hands playback on to android.media.MediaPlayer and
 * tells ExoPlayer listeners of the state (2 preparing, 4 ready, 5 ended) and errors.
 */
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.devbrackets.android.exomedia.listener.ExoPlayerListener;

import java.io.IOException;

/**
 * Plays only through android.media.MediaPlayer, whereas the library's EMAudioPlayer switches to
 * ExoPlayer on devices that support it.
 */
public class EMAudioPlayer {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final PlayerEvents events = new PlayerEvents() {
        @Override
        boolean isPlaying() {
            return mediaPlayer.isPlaying();
        }
    };

    public EMAudioPlayer(Context context) {
        mediaPlayer.setOnPreparedListener(events);
        mediaPlayer.setOnCompletionListener(events);
        mediaPlayer.setOnErrorListener(events);
    }

    public void setWakeMode(Context context, int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }

    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    public void setDataSource(Context context, Uri uri) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, uri);
        } catch (IOException e) {
            events.error(e);
        }
    }

    public void prepareAsync() {
        events.stateChanged(2);
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void stopPlayback() {
        mediaPlayer.stop();
        events.stateChanged(1);
    }

    public void release() {
        mediaPlayer.release();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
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
}
