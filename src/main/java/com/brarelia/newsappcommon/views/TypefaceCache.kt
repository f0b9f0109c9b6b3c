/*
 * Loads font files from app assets by building a file name from a font name and a style. Each
 * loaded Typeface is memoized by that file name for the life of the process. getCustomTypeface
 * maps the style to a suffix and adds the extension. retrieveTypefaceAsset then returns the cached
 * or newly created Typeface, falling back to the default font when loading throws.
 */
package com.brarelia.newsappcommon.views

import android.content.Context
import android.graphics.Typeface

import com.brarelia.newsappcommon.R

object TypefaceCache {

    /**
     * Keys are full asset paths of the form name_style.extension, held in a plain HashMap with no
     * locking.
     */
    private val typefaceCache: MutableMap<String, Typeface>

    init {
        typefaceCache = HashMap()
    }

    @JvmStatic
    fun getDefaultTypeface(context: Context): Typeface {
        return getCustomTypeface(context, context.getString(R.string.default_font_name), Typeface.NORMAL)
    }

    @JvmStatic
    fun getCustomTypeface(context: Context, fontName: String, style: Int): Typeface {
        // App style resources are compared before the framework constants, so a resource value
        // equal to Typeface.BOLD maps to that resource's suffix. Unmatched values become regular;
        // for example, Typeface.ITALIC with no resource match gives regular_italic.
        val fontStyle = if (style == context.resources.getInteger(R.integer.textstyle_thin)) "thin" else if (style == context.resources.getInteger(R.integer.textstyle_thinitalic)) "thin_italic" else if (style == context.resources.getInteger(R.integer.textstyle_light)) "light" else if (style == context.resources.getInteger(R.integer.textstyle_lightitalic)) "light_italic" else if (style == context.resources.getInteger(R.integer.textstyle_regular)) "regular" else if (style == context.resources.getInteger(R.integer.textstyle_regularitalic)) "regular_italic" else if (style == context.resources.getInteger(R.integer.textstyle_medium)) "medium" else if (style == context.resources.getInteger(R.integer.textstyle_mediumitalic)) "medium_italic" else if (style == context.resources.getInteger(R.integer.textstyle_semibold)) "semibold" else if (style == context.resources.getInteger(R.integer.textstyle_semibolditalic)) "semibold_italic" else if (style == context.resources.getInteger(R.integer.textstyle_bold)) "bold" else if (style == context.resources.getInteger(R.integer.textstyle_bolditalic)) "bold_italic" else if (style == context.resources.getInteger(R.integer.textstyle_xbold)) "xbold" else if (style == context.resources.getInteger(R.integer.textstyle_xbolditalic)) "xbold_italic" else if (style == context.resources.getInteger(R.integer.textstyle_black)) "black" else if (style == context.resources.getInteger(R.integer.textstyle_blackitalic)) "black_italic" else if (style == Typeface.NORMAL) "regular" else if (style == Typeface.BOLD) "bold" else if (style == Typeface.ITALIC) "regular_italic" else if (style == Typeface.BOLD_ITALIC) "bold_italic" else "regular"
        // For font averta and Typeface.BOLD with no matching resource, this yields
        // averta_bold.ttf; any other font name gets .otf.
        val fontPath = fontName + "_" + fontStyle + "." + getTypefaceFileExtension(fontName)
        return retrieveTypefaceAsset(context, fontPath)
    }

    private fun getTypefaceFileExtension(fontName: String): String {
        return when (fontName) {
            "averta" -> "ttf"
            else -> "otf"
        }
    }

    private fun retrieveTypefaceAsset(context: Context, path: String): Typeface {
        var typeface: Typeface? = typefaceCache[path]
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.assets, path)
            } catch (t: Throwable) {
                // Failures are not cached, so the next call for this path tries the asset again.
                return getDefaultTypeface(context)
            }

            typefaceCache[path] = typeface
        }
        return typeface!!
    }
}
