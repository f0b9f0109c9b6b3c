/*
 * Loads a possibly null URL into an ImageView as an animated GIF through Glide, reusing the
 * settings kept by ImageComponent but replacing its bind step. Binding first sets visibility. It
 * then posts the request so that it runs later on the view's thread rather than inside onBind. The
 * request goes through AIMSUrlLoader when useAIMS is set and loads the raw URL otherwise. A custom
 * target shows the decoded drawable and plays it a single time. Any exception thrown while
 * building the request is reported as nonfatal instead of failing the bind.
 */
package com.brarelia.newsappui.adapters.component

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.ImageViewTarget
import com.brarelia.newsappcommon.image.AIMSDataModel
import com.brarelia.newsappcommon.image.AIMSUrlLoader
import com.brarelia.newsappui.R
import com.brarelia.newsappui.injection.D

class GifImageComponent(imageUrl: String?,
    placeholder: Int = R.drawable.image_placeholder_primary,
    fallback: Int = R.drawable.fallback_image,
    hideIfEmpty: Boolean = false,
    useAIMS: Boolean = true,
    layoutId: Int = R.id.itemview_icon)
        : ImageComponent(imageUrl, placeholder, fallback, hideIfEmpty, useAIMS, false, layoutId) {

    /**
     * Read inside the posted task, so it can still be set after construction; when true the GIF
     * fades in.
     */
    var fadeIn: Boolean = false

    override fun onBind(view: ImageView) {
        // The view is hidden only when hideIfEmpty is set and the URL is null or empty. Otherwise
        // it is made visible again, which undoes an earlier hide on a recycled view.
        view.maybeHide(hideIfEmpty && imageUrl.isNullOrEmpty())
        view.post {
            try {
                val requestGif = when (useAIMS) {
                    true -> Glide
                        .with(view.context)
                        .using(AIMSUrlLoader(view))
                        .load(AIMSDataModel(imageUrl))
                        .asGif()
                        .placeholder(placeholder)
                        .error(fallback)


                    else -> Glide.with(view.context)
                        .load(imageUrl)
                        .asGif()
                        .placeholder(placeholder)
                        .error(fallback)
                }

                if (fadeIn) {
                    // The builder is changed in place, so its return value need not be kept.
                    requestGif.crossFade()
                }

                requestGif.into(object : ImageViewTarget<GifDrawable>(view) {
                    override fun setResource(gifDrawable: GifDrawable?) {
                        view.setImageDrawable(gifDrawable)
                    }

                    // Plays the gif once when it is ready
                    override fun onResourceReady(resource: GifDrawable?, glideAnimation: GlideAnimation<in GifDrawable>?) {
                        super.onResourceReady(resource, glideAnimation)
                        // A loop count of 1 stops the animation after one pass instead of
                        // repeating.
                        resource?.setLoopCount(1)
                        resource?.start()
                    }
                })
            } catch (e: Exception) {
                D.I().crashManager.reportNonfatal(e, "GifImageComponent:onBind")
            }
        }
    }
}
