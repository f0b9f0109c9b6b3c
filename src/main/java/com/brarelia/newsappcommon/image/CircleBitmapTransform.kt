/*
 * Glide transformation that crops each bitmap to a circle and ignores the pool and the requested
 * output size.
 */
package com.brarelia.newsappcommon.image

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

class CircleBitmapTransform(context: Context) : BitmapTransformation(context) {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        return getCircleCroppedBitmap(toTransform)
    }

    /**
     * Glide uses this string as the cache key, so changing it invalidates cached results.
     */
    override fun getId(): String {
        return "com.brarelia.newsappcommon.image.CicleTransform"
    }
}
