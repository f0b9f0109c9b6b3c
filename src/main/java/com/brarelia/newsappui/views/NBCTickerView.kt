/*
 * Scrolls a RecyclerView sideways by itself as a ticker. The view is its own Runnable and is
 * posted once per animation frame; each run adds pixelsPerFrame to a fractional carry and scrolls
 * only whole pixels. Setting isRunning starts the loop after two seconds or stops it, and a touch
 * reposts it after touchPauseTime.
 */
package com.brarelia.newsappui.views

import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent

class NBCTickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    RecyclerView(context, attrs, defStyle), Runnable {
    var isRunning = false
        set(value) {
            field = value
            // Drops any pending frame so a toggle never leaves two callbacks queued.
            this.removeCallbacks(this)

            if (value) {
                restartAnimation(2000)
            }
        }
    private var touchPauseTime: Long = 0

    private var pixelsPerFrame = 0.0f
    private var nextPixel = 0.0f
    override fun run() {
        nextPixel += pixelsPerFrame

        // With 0.4 per frame the carry reaches 1.2 on the third run, scrolls 1 pixel and keeps
        // about 0.2.
        if (nextPixel > 1) {
            scrollBy(nextPixel.toInt(), 0)
            nextPixel -= nextPixel.toInt()
        }

        if (isRunning) {
            restartAnimation(0)
        }
    }

    internal fun restartAnimation(delayMs: Long) {
        this.removeCallbacks(this)
        ViewCompat.postOnAnimationDelayed(this, this, delayMs)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean  {
        restartAnimation(touchPauseTime)
        return super.onInterceptTouchEvent(ev)
    }
}
