/*
 * Part of the ExoMedia 2.x stand-in: what EMVideoView and EMAudioPlayer share. It listens to the
 * android player underneath and tells the ExoPlayer listeners of the state (1 idle, 2 preparing,
 * 3 buffering, 4 ready, 5 ended) and errors, then the app's own MediaPlayer listeners.
 */
package com.devbrackets.android.exomedia;

import android.media.MediaPlayer;

import com.devbrackets.android.exomedia.listener.ExoPlayerListener;

import java.util.ArrayList;
import java.util.List;

abstract class PlayerEvents implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    final List<ExoPlayerListener> exoPlayerListeners = new ArrayList<>();
    MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnErrorListener errorListener;

    /** Whether the android player underneath is playing. */
    abstract boolean isPlaying();

    void stateChanged(int state) {
        for (ExoPlayerListener l : new ArrayList<>(exoPlayerListeners)) {
            l.onStateChanged(isPlaying() || state == 4, state);
        }
    }

    void error(Exception e) {
        for (ExoPlayerListener l : new ArrayList<>(exoPlayerListeners)) {
            l.onError(e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        stateChanged(4);
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stateChanged(5);
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(new Exception("Playback error " + what + "/" + extra));
        return errorListener != null && errorListener.onError(mp, what, extra);
    }
}
