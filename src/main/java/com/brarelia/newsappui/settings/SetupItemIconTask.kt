package com.brarelia.newsappui.settings

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v7.preference.Preference
import android.text.TextUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.brarelia.newsappcommon.image.AIMSDataModel

/**
 * Configures a [Preference] object with an icon drawable loaded with [Glide].
 *
 * @param defaultDrawable An Android resource id (zero if no icon is desired)
 * @param iconSize An integer indicating the number of pixels to load for the image.
 *
 * @param imageUrl A [String] object representing a url where we are to fetched
 * the item.
 *
 * @param preference A [Preference] object that will have a [Drawable] icon
 * set.
 * @param fragment A [SettingsFragment] object
 *
 */
private class SetupItemIconTask (val defaultDrawable: Int,
                                 val iconSize: Int,
                                 val imageUrl: String,
                                 val preference: Preference,
                                 val fragment: SettingsFragment): Runnable {
    /**
     * Loads the icon into the preference, falling back to the default drawable.
     */
    override fun run() {
        // Glide needs an attached fragment, and an empty URL has nothing to load, so both cases
        // use the default icon.
        if (fragment.isAdded && !TextUtils.isEmpty(imageUrl)) {
            // Requests a square image of iconSize by iconSize pixels, center-cropped.
            val imgUrl = AIMSDataModel(imageUrl).buildUrl(iconSize,
                    iconSize, AIMSDataModel.AIMSMode.CENTER_CROP)

            Glide.with(fragment).load(imgUrl).asBitmap()
                    .error(defaultDrawable).into(object: SimpleTarget<Bitmap>() {
                override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                    preference.setIcon(errorDrawable)
                }

                override fun onResourceReady(bitmap: Bitmap?,
                                             animation: GlideAnimation<in Bitmap>?) {
                    // The load finishes asynchronously, so the fragment may have been detached by
                    // then, and its resources are needed.
                    if (fragment.isAdded) {
                        val drawable = BitmapDrawable(fragment.resources, bitmap)
                        preference.setIcon(drawable)
                    }
                }
            })
        } else {
            // A zero defaultDrawable leaves the preference without an icon.
            preference.setIcon(defaultDrawable)
        }
    }
}
