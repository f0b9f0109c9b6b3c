package com.brarelia.newsappui.views

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.accessibility.CaptioningManager
import android.widget.TextView

import com.brarelia.newsappcommon.video.captions.CaptionStyler
import com.brarelia.newsappui.injection.D

class MobileCaptionStyler : CaptionStyler {

    /**
     * Stays black until the user's caption style reports a change.
     */
    override var backgroundColor =
        ContextCompat.getColor(D.I().context, android.R.color.black)

    private var listener: CaptioningManager.CaptioningChangeListener? = null

    override fun setupCaptionStyle(captionView: TextView) {
        // CaptioningManager needs API 19. Below that the view keeps its own styling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val manager = com.brarelia.newsappcommon.injection.D.I().context.getSystemService(Context.CAPTIONING_SERVICE)
                    as CaptioningManager
            // While registered, the listener applies later system caption changes to this same
            // view. The listener for an earlier view is removed, so it keeps no view alive.
            listener?.let { manager.removeCaptioningChangeListener(it) }
            listener = object : CaptioningManager.CaptioningChangeListener() {
                override fun onEnabledChanged(enabled: Boolean) {
                }

                override fun onFontScaleChanged(fontScale: Float) =
                    setCaptionFontScale(captionView, fontScale)

                override fun onUserStyleChanged(userStyle: CaptioningManager.CaptionStyle) {
                    // The background is stored in the property for callers to use rather than
                    // applied to the view here.
                    backgroundColor = userStyle.backgroundColor
                    setCaptionStyle(captionView, userStyle)
                }
            }.also { manager.addCaptioningChangeListener(it) }
            // Applies the current settings at once, because the listener fires only on later
            // changes.
            setCaptionFontScale(captionView, manager.fontScale)
            val userStyle = manager.userStyle
            setCaptionStyle(captionView, userStyle)
        }
    }

}
