/*
 * Links caption toggling to an ExoMedia video view. Enabling turns on the view's captions and adds
 * a listener that joins each batch of cues into one caption; disabling undoes both.
 */
package com.brarelia.newsappcommon.video.captions

import android.widget.TextView

import com.devbrackets.android.exomedia.EMVideoView
import com.devbrackets.android.exomedia.listener.CaptionListener
import com.google.android.exoplayer.text.Cue

class ExoCaptionsHelper(private val videoView: EMVideoView, captionsUrl: String?, captionsView: TextView)
        : CaptionsHelper(captionsUrl, captionsView) {

    override fun onEnableCaptions() {
        captionsAvailable = true
        videoView.setCaptionsEnabled(true)
        videoView.setCaptionsListener(object : CaptionListener {
            override fun onCues(list: List<Cue>) {
                // An empty cue list gives "", which hides the caption view.
                val text = list.joinToString(separator = "\n") { it.text }
                captionsView.populateCaption(text)
            }
        })
    }

    override fun onDisableCaptions() {
        videoView.setCaptionsEnabled(false)
        videoView.setCaptionsListener(null)
    }

    override fun onPrepareCaptions() {
        // NOOP
    }
}
