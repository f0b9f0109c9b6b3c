/*
 * Fallback whose three hooks do nothing, so toggling only saves the preference, hides the view on
 * disable and informs casting.
 */
package com.brarelia.newsappcommon.video.captions

import android.widget.TextView

class NoOpCaptionsHelper(captionsUrl: String?, captionsView: TextView)
: CaptionsHelper(captionsUrl, captionsView) {

    override fun onDisableCaptions() {
        // NOOP
    }

    override fun onEnableCaptions() {
        // NOOP
    }

    override fun onPrepareCaptions() {
        // NOOP
    }
}
