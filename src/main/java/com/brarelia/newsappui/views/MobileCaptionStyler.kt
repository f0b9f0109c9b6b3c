/*
 * Styles a caption TextView from the system captioning settings, on KitKat and later only. The
 * current font scale and user style are applied at once, and a listener reapplies them when the
 * user changes either. Only one listener is kept, so each setupCaptionStyle call moves tracking to
 * the newest view. backgroundColor starts as black and is replaced by the user style's background
 * only on a change event, not at setup. The two top-level functions do the styling: size scaled
 * from caption_font_size, and colour, typeface and an edge drawn as a shadow layer.
 */
package com.brarelia.newsappui.views

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.accessibility.CaptioningManager
import android.view.accessibility.CaptioningManager.CaptionStyle
import android.widget.TextView

import com.brarelia.newsappcommon.video.captions.CaptionStyler
import com.brarelia.newsappui.R
import com.brarelia.newsappui.injection.D

class MobileCaptionStyler : CaptionStyler {

    override var backgroundColor =
        ContextCompat.getColor(D.I().context, android.R.color.black)

    private var listener: CaptioningManager.CaptioningChangeListener? = null

    override fun setupCaptionStyle(captionView: TextView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val manager = D.I().context.getSystemService(Context.CAPTIONING_SERVICE)
                    as CaptioningManager
            // While registered, the listener applies later system caption changes to this same
            // view. The listener for an earlier view is removed, so it keeps no view alive.
            listener?.let { manager.removeCaptioningChangeListener(it) }
            listener = object : CaptioningManager.CaptioningChangeListener() {
                // Ignored: turning captions on or off leaves the view's style unchanged.
                override fun onEnabledChanged(enabled: Boolean) {
                }

                override fun onFontScaleChanged(fontScale: Float) =
                    setCaptionFontScale(captionView, fontScale)

                override fun onUserStyleChanged(userStyle: CaptioningManager.CaptionStyle) {
                    backgroundColor = userStyle.backgroundColor
                    setCaptionStyle(captionView, userStyle)
                }
            }.also { manager.addCaptioningChangeListener(it) }
            setCaptionFontScale(captionView, manager.fontScale)
            val userStyle = manager.userStyle
            setCaptionStyle(captionView, userStyle)
        }
    }

}

@TargetApi(Build.VERSION_CODES.KITKAT)
internal fun setCaptionFontScale(view: TextView, fontScale: Float) {
    val res = view.resources
    // Only half of the system font scale change is applied to the caption size
    val fontSizeScale = 1f + (fontScale - 1f) / 2f
    val fontSizeNorm = res.getDimension(R.dimen.caption_font_size)
    // With fontScale 1.5, fontSizeScale is 1.25, so a normal size of 16px becomes 20px; with 0.5
    // it is 0.75, giving 12px.
    val fontSize = fontSizeNorm * fontSizeScale
    view.setTextSize(COMPLEX_UNIT_PX, fontSize)
}

@TargetApi(Build.VERSION_CODES.KITKAT)
internal fun setCaptionStyle(view: TextView, userStyle: CaptioningManager.CaptionStyle) {
    view.setTextColor(userStyle.foregroundColor)
    view.typeface = userStyle.typeface

    // Shadow radius in pixels, not scaled by screen density.
    val edgePx = 6f

    when (userStyle.edgeType) {
        // An outline is drawn as a shadow with no offset in the edge colour; a drop shadow moves
        // it 3px right and down.
        CaptionStyle.EDGE_TYPE_OUTLINE ->
            view.setShadowLayer(edgePx, 0f, 0f, userStyle.edgeColor)
        CaptionStyle.EDGE_TYPE_DROP_SHADOW -> {
            val edgeOffsetPx = edgePx / 2f
            view.setShadowLayer(edgePx, edgeOffsetPx, edgeOffsetPx, userStyle.edgeColor)
        }
        else -> view.setShadowLayer(0f, 0f, 0f, android.graphics.Color.TRANSPARENT)
    }
}
