/*
 * Keeps one on/off preference for video captions and passes each change to a player-specific
 * subclass. Setting `enabled` saves the flag, then runs the subclass enable hook or the disable
 * path, then tells the cast manager if there is one. prepareCaptions runs the subclass setup first
 * and then refreshCaptions, which re-applies the stored flag and styles the caption view. The
 * factory at the end picks a MediaPlayer helper on JELLY_BEAN or later when a player is given,
 * else the ExoMedia helper for an EMVideoView, else a helper that does nothing.
 */
package com.brarelia.newsappcommon.video.captions

import android.media.MediaPlayer
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.brarelia.newsappcommon.R
import com.brarelia.newsappcommon.injection.D
import com.devbrackets.android.exomedia.EMVideoView

abstract class CaptionsHelper(protected val captionsUrl: String?, protected val captionsView: TextView) {

    /**
     * Read from preferences on every access instead of a field, so every helper sees the same
     * flag; it defaults to false.
     */
    protected var enabled: Boolean
        get() = prefs.getBoolean(VIDEO_CAPTIONS_PREF, false)
        set(enabled) {
            with (prefs.edit()) {
                putBoolean(VIDEO_CAPTIONS_PREF, enabled)
                apply()
            }

            if (enabled) {
                onEnableCaptions()
            } else {
                handleCaptionsDisabled()
            }

            // Skipped when castManager is null.
            castManager?.setCaptionsEnabled(enabled)
        }

    protected val prefs = D.I().sharedPreferences
    private val resources = D.I().resources
    private val eventTracker = D.I().eventTracker
    private val eventBus = D.I().eventBus
    private val captionStyler = D.I().captionStyler
    private val castManager = D.I().castManager
    protected var captionsAvailable: Boolean = false
    /**
     * Matches runs of two or more spaces only, so "a   b" becomes "a b" while newlines between
     * cues are kept.
     */
    private val extraWsPattern = Regex("[ ]{2,}")

    private fun handleCaptionsDisabled() {
        onDisableCaptions()
        captionsView.populateCaption("")
    }

    fun toggleCaptions() {
        enabled = !enabled
    }

    fun prepareCaptions() {
        onPrepareCaptions()
        refreshCaptions()
    }

    fun refreshCaptions() {
        // Assigning runs the setter even when the value is unchanged, so the subclass enable or
        // disable hook runs again.
        enabled = prefs.getBoolean(VIDEO_CAPTIONS_PREF, false)
        captionStyler.setupCaptionStyle(captionsView)
    }

    protected fun showNoCaptionsMessage() {
        val toast = Toast.makeText(D.I().context, R.string.no_video_captions, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP, 0, 0)
        toast.show()
    }

    /**
     * An empty caption hides the view. Otherwise the background span covers the whole stripped
     * text, so the colour sits behind the characters.
     */
    protected fun TextView.populateCaption(caption: String) {
        if (TextUtils.isEmpty(caption)) {
            visibility = View.GONE
        } else {
            val captionStripped = caption.replace(extraWsPattern, " ")
            val spanCaption = SpannableString(captionStripped)
            val spanBackground = BackgroundColorSpan(D.I().captionStyler.backgroundColor)
            spanCaption.setSpan(spanBackground, 0, captionStripped.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text = spanCaption
            visibility = View.VISIBLE
        }
    }

    abstract fun onEnableCaptions()

    abstract fun onDisableCaptions()

    abstract fun onPrepareCaptions()
}

@JvmField
val VIDEO_CAPTIONS_PREF = "VideoCaptionsEnabled"

/**
 * Checks run in this order, so a MediaPlayer wins over an EMVideoView.
 */
fun captionsHelperFor(captionsUrl: String?, mediaPlayer: MediaPlayer?, videoView: View,
                      captionsView: TextView): CaptionsHelper {
    return if (mediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        MediaPlayerCaptionsHelper(mediaPlayer, captionsUrl, captionsView)
    } else if (videoView is EMVideoView) {
        ExoCaptionsHelper(videoView, captionsUrl, captionsView)
    } else {
        NoOpCaptionsHelper(captionsUrl, captionsView)
    }
}
