@file:JvmName("MobileCaptionStylerKt")

package com.brarelia.newsappui.views

import android.annotation.TargetApi
import android.os.Build
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.accessibility.CaptioningManager
import android.view.accessibility.CaptioningManager.CaptionStyle
import android.widget.TextView

import com.brarelia.newsappui.R

@TargetApi(Build.VERSION_CODES.KITKAT)
internal fun setCaptionFontScale(view: TextView, fontScale: Float) {
    val res = view.resources
    // Only half of the system font scale change is applied to the caption size
    val fontSizeScale = 1f + (fontScale - 1f) / 2f
    val fontSizeNorm = res.getDimension(R.dimen.caption_font_size)
    // With fontScale 1.5 the scale is 1.25, so a 20px base becomes 25px. With fontScale 0.85 it
    // becomes 18.5px.
    val fontSize = fontSizeNorm * fontSizeScale
    // Set in pixels because getDimension already returns pixels; sp units would scale the size a
    // second time.
    view.setTextSize(COMPLEX_UNIT_PX, fontSize)
}

@TargetApi(Build.VERSION_CODES.KITKAT)
internal fun setCaptionStyle(view: TextView, userStyle: CaptioningManager.CaptionStyle) {
    view.setTextColor(userStyle.foregroundColor)
    view.typeface = userStyle.typeface

    // A raw pixel radius that is not scaled for screen density.
    val edgePx = 6f

    when (userStyle.edgeType) {
        // The outline is drawn as an unshifted shadow around the glyphs.
        CaptionStyle.EDGE_TYPE_OUTLINE ->
            view.setShadowLayer(edgePx, 0f, 0f, userStyle.edgeColor)
        CaptionStyle.EDGE_TYPE_DROP_SHADOW -> {
            // The drop shadow is shifted by half the radius, that is 3px right and 3px down.
            val edgeOffsetPx = edgePx / 2f
            view.setShadowLayer(edgePx, edgeOffsetPx, edgeOffsetPx, userStyle.edgeColor)
        }
        else -> view.setShadowLayer(0f, 0f, 0f, android.graphics.Color.TRANSPARENT)
    }
}
