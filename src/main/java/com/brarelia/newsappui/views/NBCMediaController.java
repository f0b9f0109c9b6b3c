/*
 * A media playback control bar with play/pause, a seek bar, elapsed and total time, a title, a
 * loading spinner and a live label. Its Listener must be set before show or any key or seek input,
 * because progress reads position, duration and buffering from it and the controls call back into
 * it. show makes the bar visible and schedules an automatic hide. A handler on the constructing
 * thread then refreshes progress about once a second while playing, showing and not dragging. The
 * player reports its state back through setIsPlaying and setIsBuffering, which redraw the button.
 */
package com.brarelia.newsappui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappcommon.utils.ApplicationVals;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.injection.D;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class NBCMediaController extends RelativeLayout {
    private TextView titleView;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView endTime, currentTime, liveText;
    private ViewGroup durationLayout;
    /**
     * True between the start and end of a seek-bar drag; while it is set, progress refreshes are
     * skipped so the thumb follows the finger.
     */
    private boolean isDragging;
    private boolean isShowing;
    private boolean isBuffering;
    private boolean isPlaying;
    /**
     * The duration read at the last progress update, which onStopTrackingTouch uses to turn the
     * thumb position into a time.
     */
    private long duration;
    private final ApplicationVals appVals;
    private Listener listener;
    private View loadingSpinner;

    /**
     * A builder reused by formatter; stringForTime clears it before every format, because
     * Formatter appends.
     */
    StringBuilder formatBuilder;
    Formatter formatter;

    public NBCMediaController(Context context) {
        this(context, null, 0);
    }

    public NBCMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NBCMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        appVals = D.I().getAppVals();

        inflate(context, R.layout.media_controller, this);

        // Click anywhere hides us
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        titleView = (TextView) findViewById(R.id.title);
        loadingSpinner = findViewById(R.id.loadingProgress);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.requestFocus();
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
            }
        });

        seekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        seekBar.setOnSeekBarChangeListener(mSeekListener);
        // Progress is kept as a fraction out of 1000 of the duration, not in milliseconds;
        // setProgress and onStopTrackingTouch convert between the two.
        seekBar.setMax(1000);

        endTime = (TextView) findViewById(R.id.time);
        currentTime = (TextView) findViewById(R.id.time_current);
        liveText = (TextView) findViewById(R.id.live_text);
        durationLayout = (ViewGroup) findViewById(R.id.durationLayout);

        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    public void show() {
        // Shows the bar with a 3-second automatic hide.
        show(3000);
    }

    /**
     * Show the controller
     *
     * @param timeout the time in milliseconds before hiding the controller
     */
    public void show(int timeout) {
        // The fade-in and visibility change happen only on the first show, while later calls just
        // refresh the button and extend the timeout.
        if (!isShowing) {
            setProgress();
            pauseButton.requestFocus();
            setVisibility(View.VISIBLE);
            isShowing = true;
            final Animation animation = AnimationUtils
                    .loadAnimation(getContext().getApplicationContext(), R.anim.quick_fade_in);
            startAnimation(animation);
        }

        updatePausePlay();

        // cause the progress bar to be updated even if we're not playing
        mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);

        Message msg = mHandler.obtainMessage(FADE_OUT);
        // A timeout of 0 keeps the bar up, and any hide already scheduled is left pending;
        // otherwise an earlier hide is cancelled and a new one is scheduled.
        if (0 != timeout) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        void onPlay();

        void onPause();

        void onSeek(int progress);

        void onStartSeek();

        long getCurrentPosition();

        long getCurrentDuration();

        int getCurrentBuffering();
    }

    public void hide() {
        hide(true);
    }

    /**
     * Stopping progress messages keeps the handler from updating a hidden bar. With animate set,
     * the fade-out starts while the view is set to GONE at once.
     */
    public void hide(boolean animate) {
        if (isShowing) {
            try {
                mHandler.removeMessages(MSG_SHOW_PROGRESS);
            } catch (IllegalArgumentException e) {
                NBCLog.w("DEBUG", "", e);
            }
            if (animate) {
                final Animation animation = AnimationUtils
                        .loadAnimation(getContext().getApplicationContext(), R.anim.quick_fade_out);
                startAnimation(animation);
            }
            setVisibility(View.GONE);
            isShowing = false;
        }
    }

    /**
     * Formats as h:mm:ss when there is at least an hour, and mm:ss otherwise. For example,
     * 3,725,000 ms gives 3725 s, which is "1:02:05", and 65,000 ms gives "01:05".
     */
    private String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0
                ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns the current position in milliseconds for the handler's next delay, or 0 while
     * dragging, in which case nothing is updated.
     */
    private long setProgress() {
        if (isDragging) {
            return 0;
        }

        duration = listener.getCurrentDuration();
        final long currentPosition = listener.getCurrentPosition();
        // Scales the position to the 0–1000 bar, and a zero duration gives 0 instead of dividing
        // by zero. For example, 50,000 ms of 200,000 ms gives 250.
        final long progress = (0 != duration ? 1000 * currentPosition / duration : 0);
        seekBar.setProgress((int) progress);

        final int percent = listener.getCurrentBuffering();
        // The buffering percent (0–100) times 10 fits the same 0–1000 scale.
        seekBar.setSecondaryProgress(percent * 10);

        endTime.setText(stringForTime(duration));
        currentTime.setText(stringForTime(currentPosition));

        return currentPosition;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show();
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first down press of a key counts for play/pause, so holding the key or
        // releasing it does not toggle twice.
        final boolean uniqueDown = 0 == event.getRepeatCount() &&
                KeyEvent.ACTION_DOWN == event.getAction();

        if (uniqueDown
                && (KeyEvent.KEYCODE_HEADSETHOOK == keyCode
                || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode
                || KeyEvent.KEYCODE_SPACE == keyCode)) {
            doPauseResume();
            show();
            pauseButton.requestFocus();
            return true;
        } else if (KeyEvent.KEYCODE_MEDIA_STOP == keyCode) {
            if (isPlaying) {
                isPlaying = false;
                listener.onPause();
                updatePausePlay();
            }
            return true;
        } else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // Volume keys pass through without showing the bar.
            return super.dispatchKeyEvent(event);
        } else if (KeyEvent.KEYCODE_BACK == keyCode
                || KeyEvent.KEYCODE_MENU == keyCode) {
            hide();
            return true;
        } else {
            // Any other key shows the bar and is passed on to the children.
            show();
            return super.dispatchKeyEvent(event);
        }
    }

    public boolean getShowSeek() {
        return seekBar.getVisibility() == View.VISIBLE;
    }

    public void setIsPlaying(boolean playing) {
        // Reporting a play state also clears buffering, so the spinner gives way to the button.
        isBuffering = false;
        isPlaying = playing;
        updatePausePlay();
    }

    public void setIsBuffering(boolean buffering) {
        isBuffering = buffering;
        updatePausePlay();
    }

    /**
     * Flips play and pause through the listener and updates the icon to match.
     */
    private void doPauseResume() {
        if (isPlaying) {
            listener.onPause();
            isPlaying = false;
        } else {
            listener.onPlay();
            isPlaying = true;
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        final int pausePlayImageId = isPlaying
                ? R.drawable.btn_pause
                : R.drawable.btn_play;
        pauseButton.setImageResource(pausePlayImageId);

        // While buffering, the spinner takes the button's place, so the user cannot toggle
        // play/pause.
        pauseButton.setVisibility(isBuffering ? View.GONE : View.VISIBLE);
        loadingSpinner.setVisibility(isBuffering ? View.VISIBLE : View.GONE);
    }

    private static final int MSG_SHOW_PROGRESS = 2;
    private static final int FADE_OUT = 1;

    /**
     * Uses the looper of the thread that creates the view, so its messages touch the views on that
     * thread.
     */
    private final Handler mHandler = new MediaControllerHandler(this);

    private static class MediaControllerHandler extends Handler {
        /**
         * Held weakly so that pending delayed messages do not keep a dropped controller alive; a
         * message that arrives after the controller is gone is ignored.
         */
        private final WeakReference<NBCMediaController> controllerWeakReference;

        MediaControllerHandler(NBCMediaController controller) {
            controllerWeakReference = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            long pos;
            NBCMediaController controller = controllerWeakReference.get();
            if (null == controller) {
                return;
            }

            switch (msg.what) {
                case FADE_OUT:
                    controller.hide();
                    break;
                case MSG_SHOW_PROGRESS:
                    pos = controller.setProgress();
                    if (controller.isPlaying
                            && !controller.isDragging
                            && controller.isShowing) {
                        msg = obtainMessage(MSG_SHOW_PROGRESS);
                        // The next refresh is timed for the next whole second of playback. For
                        // example, at a position of 12,345 ms the delay is 1000 - 345 = 655 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        private int newProgress;

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // A one-hour timeout keeps the bar visible during the drag, and refreshes stop so they
            // do not move the thumb under the finger.
            show(60 * 60 * 1000);
            isDragging = true;
            listener.onStartSeek();
            mHandler.removeMessages(MSG_SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user drags are recorded; the setProgress calls made by refreshes are ignored.
            if (!fromuser) {
                return;
            }
            newProgress = progress;
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            isDragging = false;
            updatePausePlay();
            show();

            // duration is a long, so the product does not overflow before the division. For
            // example, 200,000 ms at 250 gives 50,000 ms.
            final int seekTo = (int) (duration * newProgress / 1000L);
            listener.onSeek(seekTo);
            currentTime.setText(stringForTime(seekTo));

            // Restarts the refresh loop that onStartTrackingTouch stopped.
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        }
    };

    public void setSeekable(boolean seekable) {
        final Drawable drawable = seekable
                ? ContextCompat.getDrawable(getContext(), R.drawable.btn_scrubber_selector)
                : null;
        // Removing the thumb and disabling the bar together makes a non-seekable stream look fixed
        // and ignore touches.
        seekBar.setThumb(drawable);
        seekBar.setEnabled(seekable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        pauseButton.setEnabled(enabled);
        setSeekable(enabled);
        super.setEnabled(enabled);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setShowSeek(boolean showSeek) {
        final int isSeekVisible = showSeek
                ? View.VISIBLE
                : View.GONE;
        seekBar.setVisibility(isSeekVisible);
        endTime.setVisibility(isSeekVisible);
        currentTime.setVisibility(isSeekVisible);
    }

    public void setLiveStatus(boolean isLive) {
        if (isLive) {
            durationLayout.setVisibility(View.GONE);
            liveText.setVisibility(View.VISIBLE);
        } else {
            durationLayout.setVisibility(View.VISIBLE);
            liveText.setVisibility(View.GONE);
        }
    }
}
