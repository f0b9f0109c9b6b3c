/*
 * Glide URL loader that turns an AIMSDataModel into a request URL sized for its target view.
 */
package com.brarelia.newsappcommon.image

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader

class AIMSUrlLoader : BaseGlideUrlLoader<AIMSDataModel> {

    /**
     * Null when built from a Context, so getUrl falls back to Glide's size.
     */
    private val imageView: ImageView?

    @Suppress("unused")
    constructor(context: Context) : super(context) {
        imageView = null
    }

    constructor(imageView: ImageView) : super(imageView.context) {
        this.imageView = imageView
    }

    /**
     * An NBCImageView's dimensions replace Glide's requested size only when positive, and its mode
     * replaces SMART_T_CROP. Any other view uses Glide's size with SMART_T_CROP. A null model
     * gives a null URL.
     */
    override fun getUrl(model: AIMSDataModel?, width: Int, height: Int): String? {
        var aimsWidth = 0
        var aimsHeight = 0
        var aimsMode = AIMSDataModel.AIMSMode.SMART_T_CROP
        if (imageView is NBCImageView) {
            aimsWidth = imageView.aimsWidth
            aimsHeight = imageView.aimsHeight
            aimsMode = imageView.aimsMode
        }

        return model?.buildUrl(if (aimsWidth > 0) aimsWidth else width,
                if (aimsHeight > 0) aimsHeight else height, aimsMode)
    }
}
