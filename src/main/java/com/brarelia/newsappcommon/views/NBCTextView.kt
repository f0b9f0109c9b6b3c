/*
 * A text view that applies a typeface from TypefaceCache, chosen by a font name and style read
 * from XML attributes, and lets that style be changed later.
 */
package com.brarelia.newsappcommon.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import com.brarelia.newsappcommon.R

open class NBCTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextView(context, attrs, defStyleAttr) {

    private val fontName: String

    private var textStyle: Int = 0

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.NBCTextView)
        fontName = typedArray.getString(R.styleable.NBCTextView_fontName) ?: context.getString(R.string.default_font_name)
        // -1 marks the custom style as unset, in which case the framework textStyle attribute is
        // read, defaulting to 0.
        textStyle = typedArray.getInt(R.styleable.NBCTextView_textStyle, -1)
        if (textStyle == -1) {
            textStyle = attrs?.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", 0) ?: 0
        }
        typedArray.recycle()
        val customTypeface = TypefaceCache.getCustomTypeface(context, fontName, textStyle)
        typeface = customTypeface
    }

    /**
     * Keeps the font name from construction and only swaps the style.
     */
    fun setTextStyle(textStyle: Int) {
        this.textStyle = textStyle
        val context = context
        val customTypeface = TypefaceCache.getCustomTypeface(context, fontName, this.textStyle)
        typeface = customTypeface
    }
}
