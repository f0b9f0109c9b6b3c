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
import java.util.ArrayList;
import java.util.List;

public class EMAudioPlayer {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<ExoPlayerListener> exoPlayerListeners = new ArrayList<>();
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnPreparedListener preparedListener;

    public EMAudioPlayer(Context context) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                stateChanged(4);
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stateChanged(5);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Exception e = new Exception("Playback error " + what + "/" + extra);
                for (ExoPlayerListener l : new ArrayList<>(exoPlayerListeners)) {
                    l.onError(e);
                }
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
    }

    private void stateChanged(int state) {
        for (ExoPlayerListener l : new ArrayList<>(exoPlayerListeners)) {
            l.onStateChanged(mediaPlayer.isPlaying() || state == 4, state);
        }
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
            for (ExoPlayerListener l : new ArrayList<>(exoPlayerListeners)) {
                l.onError(e);
            }
        }
    }

    public void prepareAsync() {
        stateChanged(2);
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
        stateChanged(1);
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
        errorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void addExoPlayerListener(ExoPlayerListener listener) {
        exoPlayerListeners.add(listener);
    }
}
