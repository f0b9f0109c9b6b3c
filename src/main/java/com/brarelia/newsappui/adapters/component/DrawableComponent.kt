/*
 * Shows a drawable resource in an ImageView, by default the itemview_icon view.
 */
package com.brarelia.newsappui.adapters.component

import android.widget.ImageView

import com.brarelia.newsappui.R

class DrawableComponent(private val drawableId: Int, private val backgroundColor: Int? = null, viewId: Int = R.id.itemview_icon) : Component<ImageView>(viewId, ImageView::class.java) {
    override fun onBind(view: ImageView) {
        // When no color is given, the view's background is left unchanged.
        backgroundColor?.let { view.setBackgroundColor(it) }
        view.setImageResource(drawableId)
    }
}
