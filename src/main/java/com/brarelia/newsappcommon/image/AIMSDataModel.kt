/*
 * Rewrites an image URL into a resized variant by inserting the width, the height, two fixed
 * numbers and a mode code before the file extension.
 */
package com.brarelia.newsappcommon.image

import com.brarelia.newsappcommon.instrumentation.NBCLog

import java.util.Locale

class AIMSDataModel(private val imageUrl: String?) {

    enum class AIMSMode(val value: Int) {
        BOX(1),
        CENTER_CROP(2),
        SCALE_TO_FIT(3),
        T_CROP(4),
        SMART_T_CROP(5)
    }

    fun buildUrl(width: Int, height: Int, aimsMode: AIMSMode): String {
        // A null source URL yields an empty string, not null.
        if (imageUrl == null) {
            return ""
        }

        // For example, width 300, height 200 and SMART_T_CROP give ".300;200;7;70;5".
        val aimsUrlParams = String.format(Locale.US, ".%d;%d;%d;%d;%d", width, height, 7, 70, aimsMode.value)

        // use only lowercase URLs for AIMS
        var aimsUrl = imageUrl.replace(" ", "%20")
        // Lowercasing before the extension replacements lets ".JPG" match as well.
        aimsUrl = aimsUrl.toLowerCase(Locale.US)
        aimsUrl = aimsUrl.replace(".jpg", String.format("%s.jpg", aimsUrlParams))
        aimsUrl = aimsUrl.replace(".png", String.format("%s.png", aimsUrlParams))
        aimsUrl = aimsUrl.replace(".jpeg", String.format("%s.jpeg", aimsUrlParams))
        aimsUrl = aimsUrl.replace(".gif", String.format("%s.gif", aimsUrlParams))
        // For example, ".../i/a.jpg" ends up as ".../j/a.300;200;7;70;5.jpg".
        aimsUrl = aimsUrl.replace("/i/", "/j/")

        NBCLog.d("AIMS", "buildUrl for $imageUrl: $aimsUrl")

        return aimsUrl
    }

}
