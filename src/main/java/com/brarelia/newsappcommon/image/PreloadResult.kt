/*
 * Outcome of an image preload: either the loaded drawable or the error that stopped it.
 */
package com.brarelia.newsappcommon.image

import com.bumptech.glide.load.resource.drawable.GlideDrawable

sealed class PreloadResult {
    class Success(private val drawable: GlideDrawable) : PreloadResult()
    class Failure(private val error: Throwable) : PreloadResult()
}
