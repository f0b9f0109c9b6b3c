/*
 * Binds a possibly null image URL to an ImageView through Glide and serves as the base class for
 * GifImageComponent. onBind sets visibility and then, in a posted task, builds a request either
 * through AIMSUrlLoader or straight from the URL. That request has transforms turned off, shows
 * the placeholder while loading and shows the fallback on error. Exceptions while building the
 * request are reported as nonfatal. onUnbind clears the view's Glide request.
 */
package com.brarelia.newsappui.adapters.component

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.brarelia.newsappcommon.image.AIMSDataModel
import com.brarelia.newsappcommon.image.AIMSUrlLoader
import com.brarelia.newsappcommon.image.CircleBitmapTransform
import com.brarelia.newsappui.R
import com.brarelia.newsappui.injection.D

// Displays an image. Consists of specialized methods for binding any needed
// images.

open class ImageComponent(protected val imageUrl: String?,
    protected val placeholder: Int = R.drawable.image_placeholder_primary,
    protected val fallback: Int = R.drawable.fallback_image,
    protected val hideIfEmpty: Boolean = false,
    protected val useAIMS: Boolean = true,
    protected val makeCircular: Boolean = false,
    layoutId: Int = R.id.itemview_icon)
        : Component<ImageView>(layoutId, ImageView::class.java)
{
    override fun onBind(view: ImageView) {
        view.maybeHide(hideIfEmpty && imageUrl.isNullOrEmpty())
        view.post {
            try {
                val requestCreator = when (useAIMS) {
                    true -> Glide
                        .with(view.context)
                        .using(AIMSUrlLoader(view))
                        .load(AIMSDataModel(imageUrl))
                        .dontTransform()
                        .placeholder(placeholder)
                        .error(fallback)
                    else -> Glide.with(view.context).load(imageUrl).dontTransform().placeholder(placeholder).error(fallback)
                }

                // dontTransform is set first, so the circle transform is the only one applied when
                // makeCircular is true.
                if (makeCircular) {
                    requestCreator.transform(CircleBitmapTransform(view.context)).into(view)
                } else {
                    requestCreator.into(view)
                }
            } catch (e: Exception) {
                D.I().crashManager.reportNonfatal(e, "ImageComponent:onBind")
            }
        }
    }

    override fun onUnbind(view: ImageView) {
        // Cancels any load still tied to this view, so a recycled view does not later receive the
        // image meant for its previous item.
        Glide.clear(view)
    }
}
