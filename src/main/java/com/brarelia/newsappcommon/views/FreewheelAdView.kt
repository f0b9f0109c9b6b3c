/*
 * Wraps a FreewheelAdManager in a view that inflates an ad surface and hands the manager its ad
 * container and a listener. While an ad runs, the view shows a countdown of the seconds left.
 * Callers drive it through begin, which either reuses a manager whose pending ad has the same
 * target or replaces it with a new one. The listener shows the view on start and hides it on end.
 * On timeToPlay it runs the playback callback that begin stored, so begin must run before the
 * manager can reach that callback.
 */
package com.brarelia.newsappcommon.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.brarelia.newsappcommon.R
import com.brarelia.newsappcommon.adsupport.FreewheelAdManager
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo

import java.lang.ref.WeakReference

open class FreewheelAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    var adManager: FreewheelAdManager? = null
    private val adContainer: FrameLayout
    private val progress: View
    private val time: TextView
    /**
     * Held as one instance so postRunnable can cancel it by identity before posting it again.
     */
    private val timeUpdateRunnable = TimeUpdateRunnable(this)
    /**
     * Set on each begin call; reading it before the first begin throws.
     */
    private lateinit var currentPlayback: () -> Unit

    private class TimeUpdateRunnable(adView: FreewheelAdView) : Runnable {

        /**
         * Weak, so the queued runnable does not hold the view; run returns early once the view is
         * collected.
         */
        private val adViewRef: WeakReference<FreewheelAdView>

        init {
            this.adViewRef = WeakReference(adView)
        }

        override fun run() {
            val adView = adViewRef.get() ?: return
            val adManager = adView.adManager ?: return
            // For example, a 30000 ms duration with 12500 ms progress leaves 17500, shown as 17 by
            // integer division.
            val remaining = adManager.getDurationMillis() - adManager.getProgressMillis()
            adView.time.text = adView.resources.getString(R.string.ad_time, remaining / 1000)

            // Reschedules itself every second only while the view is visible and the ad has
            // started, so hiding the view ends the loop.
            if (adView.visibility == View.VISIBLE && adManager.hasStarted) {
                adView.postRunnable(1000)
            }
        }

    }
    internal fun postRunnable(delay: Long = 0) {
        // Removing first keeps at most one countdown chain queued.
        removeCallbacks(timeUpdateRunnable)
        postDelayed(timeUpdateRunnable, delay)
    }

    init {
        View.inflate(context, R.layout.ad_surface, this)
        adContainer = findViewById(R.id.ad_container)
        progress = findViewById(R.id.loadingProgress)
        time = findViewById(R.id.time_remaining)
    }

    private val internalListener = object : FreewheelAdManager.Listener {

        override fun onStart(duration: Long) {
            progress.visibility = View.GONE
            visibility = View.VISIBLE

            postRunnable()
        }

        override fun onPrepared() {
        }

        override fun onEnd() {
            visibility = View.GONE
        }

        override fun timeToPlay() {
            currentPlayback()
            visibility = View.GONE
        }

        override fun onResume() {
            updatePlayPause()
        }

        override fun onPause() {
            updatePlayPause()
        }
    }

    protected open fun updatePlayPause() {
    }

    open fun onDestroy() {
        // The manager reference stays set afterwards, so a later begin takes the replace path
        // without calling onStart and onResume again.
        adManager?.onDestroy()
        adManager?.dispose()
    }

    fun togglePlayPause() {
        adManager?.let {
            if (it.isPlaying) {
                pause()
            } else {
                play()
            }
        }
    }

    open fun play() {
        adManager?.resume()
    }

    open fun pause() {
        adManager?.pause()
    }

    private fun rollingAdTargetsVideoInfo(videoInfo: NBCVideoInfo): Boolean {
        adManager?.let {
            // Reuse applies only to a manager that has not rolled yet and still has an active slot
            // with the same target.
            if (it.hasRolled) return false
            if (!it.getHasActiveSlot()) return false
            val rolledAdTarget = it.videoInfo.videoItem.freewheelTarget
            NBCLog.d("Freewheel", "Rolling Ad target: $rolledAdTarget")
            NBCLog.d("Freewheel", "Next Ad target: ${videoInfo.videoItem.freewheelTarget}")
            return rolledAdTarget == videoInfo.videoItem.freewheelTarget
        }
        return false
    }

    fun begin(videoInfo: NBCVideoInfo, playback: () -> Unit) {
        currentPlayback = playback
        if (!rollingAdTargetsVideoInfo(videoInfo)) {
            adManager?.dispose()
            // Only the first manager created by this view needs its lifecycle started here
            val needsStart = adManager == null
            adManager = FreewheelAdManager(videoInfo, adContainer, internalListener)
            if (needsStart) {
                adManager!!.onStart()
                adManager!!.onResume()
            }
            adManager!!.begin()
        } else {
            // Same target, so the loaded ad is kept and only the clip start is reported.
            adManager!!.trackOnClipStart()
        }
    }
}
