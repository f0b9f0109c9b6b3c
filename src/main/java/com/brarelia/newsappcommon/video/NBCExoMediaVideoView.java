/*
 * Keeps the host Activity's screen on while this ExoMedia video view plays, and clears that flag
 * on pause, stop or completion. The constructor claims the base completion listener and passes
 * each completion on to the caller's listener afterwards. The render builder and captions given to
 * setVideoURI are kept for reloadVideo. A self-reposting runnable seeks in steps sized by
 * incrementSpeed while isScrubbing is set.
 */
package com.brarelia.newsappcommon.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.WindowManager;

import com.devbrackets.android.exomedia.EMVideoView;
import com.devbrackets.android.exomedia.builder.RenderBuilder;

public class NBCExoMediaVideoView extends EMVideoView {

    MediaPlayer.OnCompletionListener externalListener;
    private OnScrubListener listener;
    private int incrementSpeed = 0;
    private boolean isScrubbing = false;
    private RenderBuilder renderBuilder;
    private String captionsUri;
    public NBCExoMediaVideoView(Context context) {
        this(context, null, 0);
    }

    public NBCExoMediaVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Uses super's setter, because this class's override only stores the listener to forward
        // to.
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyVideoEnd();
                if (externalListener != null) {
                    externalListener.onCompletion(mp);
                }
            }
        });
    }

    public void setOnScrubListener(OnScrubListener listener){
        this.listener = listener;
    }

    public int getScrubbingIncrementSpeed(){
        return incrementSpeed;
    }

    public interface OnScrubListener {
        void onScrub(NBCExoMediaVideoView videoView);
    }

    @Override
    public void start() {
        super.start();
        isScrubbing = false;
        incrementSpeed = 0;
        // Only an Activity context has a window to flag; other contexts skip this.
        if (getContext() != null && getContext() instanceof Activity)
            ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void pause() {
        super.pause();
        isScrubbing = false;
        incrementSpeed = 0;
        if (getContext() != null && getContext() instanceof Activity)
            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        if (getContext() != null && getContext() instanceof Activity)
            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        // Not passed to super, so the constructor's listener stays installed and calls this one.
        this.externalListener = l;
    }

    public void notifyVideoEnd() {
        if (getContext() != null && getContext() instanceof Activity)
            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void setVideoURI(Uri uri, RenderBuilder renderBuilder, String captions) {
        this.renderBuilder = renderBuilder;
        this.captionsUri = captions;
        super.setVideoURI(uri, renderBuilder, captions);
    }

    public void reloadVideo(){
        setVideoURI(getVideoUri(), renderBuilder, captionsUri);
    }

    /* Seeks by a step based on the scrubbing speed and repeats while scrubbing */
    private Runnable incrementer = new Runnable() {
        @Override
        public void run() {
            // The step is incrementSpeed percent of the duration, at least 2000 ms, times
            // incrementSpeed again for direction. A 600000 ms video at speed 3 moves 18000 × 3 =
            // 54000 ms ahead. Speed -1 on a 60000 ms video gives 600, which is raised to 2000, so
            // the position moves 2000 ms back.
            long increment = getDuration() * Math.abs(incrementSpeed) / 100;
            long newPos = getCurrentPosition() + (incrementSpeed * Math.max(increment, 2000));
            // Targets past either end are skipped rather than clamped; the listener is still
            // notified.
            if (newPos > 0 && newPos < getDuration()) {
                seekTo((int) newPos);
            }

            if (listener != null) {
                listener.onScrub(NBCExoMediaVideoView.this);
            }

            // Repeats every 500 ms until isScrubbing is false, which start and pause both leave
            // it.
            if (isScrubbing) {
                postDelayed(incrementer, 500);
            }
        }
    };
}
