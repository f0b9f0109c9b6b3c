/*
 * Ad view that adds a visit-ad button and a play/pause button to FreewheelAdView. The play icon
 * shows only while adManager reports that the ad is not playing, and play and pause refresh it.
 * registerLifecycle forwards a fragment's start, resume and stop events to adManager and tears the
 * view down on destroy. The subscription is released in onDestroy. With adManager null, visit
 * clicks, icon updates and forwarded events do nothing.
 */
package com.brarelia.newsappui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import com.brarelia.newsappcommon.views.FreewheelAdView
import com.brarelia.newsappui.R
import com.brarelia.newsappui.fragments.NBCFragment

import rx.Observable
import rx.Subscription

class MobileFreewheelAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FreewheelAdView(context, attrs, defStyle) {
    private var lifecycleSubscription: Subscription? = null
    private val pauseButton : ImageView

    init {
        findViewById<View>(R.id.visit_ad_button).setOnClickListener {
            adManager?.visitAd()
        }

        pauseButton = findViewById<View>(R.id.play_pause) as ImageView
        pauseButton.setOnClickListener {
            togglePlayPause()
        }
    }

    override fun play() {
        super.play()
        updatePlayPause()
    }

    override fun pause() {
        super.pause()
        updatePlayPause()
    }

    override fun updatePlayPause()  {
        adManager?.let { when (it.isPlaying) {
            // While playing, the button is left blank, but taps still reach togglePlayPause.
            true -> pauseButton.setImageDrawable(null)
            false -> pauseButton.setImageResource(R.drawable.btn_play)
        }}
    }

    override fun onDestroy() {
        // Unsubscribing first stops further lifecycle events reaching a destroyed view; a Destroy
        // event itself arrives through this subscription.
        lifecycleSubscription?.unsubscribe()
        super.onDestroy()
    }

    fun registerLifecycle(lifecycleObservable: Observable<NBCFragment.Lifecycle>) {
        // Pause and any other event type fall to the else branch and are not forwarded.
        lifecycleSubscription = lifecycleObservable
            .subscribe { when (it) {
                is NBCFragment.Lifecycle.Start -> adManager?.onStart()
                is NBCFragment.Lifecycle.Resume -> adManager?.onResume()
                is NBCFragment.Lifecycle.Stop -> adManager?.onStop()
                is NBCFragment.Lifecycle.Destroy -> onDestroy()
                else -> Unit
            }}
    }
}
