/*
 * Abstract one-shot timer with two possible endings. start posts a timeout task to a background
 * thread that all timers share and records the start time. Calling stop before the delay runs out
 * cancels the task and calls onComplete on the thread that called stop; otherwise the task calls
 * onTimeout on the shared "Timers" thread. Both endings run while holding the timer's lock, and
 * getElapsedTimeMillis reports the running or final duration.
 */
package com.brarelia.newsappui.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public abstract class Timer {

    /**
     * A single thread that all Timer instances share; the static block below starts it once, and
     * its looper backs the shared handler.
     */
    private final static HandlerThread handlerThread = new HandlerThread("Timers");

    private final static Handler handler;

    private boolean isRunning = false;

    private long start = 0;
    private long end = 0;

    static {
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * While running, this measures up to now; after an ending, it returns end minus start.
     * Nanoseconds are divided down to milliseconds, so 2,500,000 ns gives 2 ms.
     */
    protected synchronized long getElapsedTimeMillis() {
        return isRunning
                ? ((System.nanoTime() - start) / 1000000)
                : ((end - start) / 1000000);
    }

    abstract protected void onComplete();

    abstract protected void onTimeout();

    public synchronized void stop() {
        // The pending timeout is cancelled even when the timer is not running; in that case
        // nothing else happens and onComplete is not called.
        handler.removeCallbacks(timeoutRunnable);

        if (isRunning) {
            end = System.nanoTime();
            isRunning = false;
            onComplete();
        }
    }

    public synchronized void start(long delayInMilliseconds) {
        isRunning = true;
        handler.postDelayed(timeoutRunnable, delayInMilliseconds);
        // The start time is taken after the timeout is posted, so the measured time starts
        // slightly after the delay does.
        start = System.nanoTime();
    }


    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Locked like stop, so only one of onComplete and onTimeout runs for each start.
            synchronized (Timer.this) {
                if (!isRunning) {
                    return;
                }
                end = System.nanoTime();
                isRunning = false;
                onTimeout();
            }
        }
    };
}
