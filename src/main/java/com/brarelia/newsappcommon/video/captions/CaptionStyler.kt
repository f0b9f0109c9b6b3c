package com.brarelia.newsappcommon.video.captions

import android.widget.TextView

/**
 * Styles the caption view as the user's caption settings say.
 */
interface CaptionStyler {
    var backgroundColor: Int

    fun setupCaptionStyle(captionView: TextView)
}
