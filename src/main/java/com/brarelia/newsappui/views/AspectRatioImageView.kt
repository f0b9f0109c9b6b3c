/*
 * Image view whose measured height is derived from its measured width by a width-to-height ratio.
 * The ratio comes from the ratioWidth and ratioHeight attributes, each defaulting to 1, or from
 * setImageAspectRatio.
 */
package com.brarelia.newsappui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import com.brarelia.newsappcommon.R

class AspectRatioImageView : ImageView {
    private var aspectRatio = 1f

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, 0, 0)

        val ratioWidth = typedArray.getInt(R.styleable.AspectRatioImageView_ratioWidth, 1)
        val ratioHeight = typedArray.getInt(R.styleable.AspectRatioImageView_ratioHeight, 1)

        setImageAspectRatio(ratioWidth, ratioHeight)

        typedArray.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth
        // Width is kept and height derived: with a 16:9 ratio and a 320px width, height is 320 /
        // 1.777… = 180px.
        setMeasuredDimension(width, (width / aspectRatio).toInt())
    }

    fun setImageAspectRatio(widthRatio: Int, heightRatio: Int) {
        aspectRatio = widthRatio.toFloat() / heightRatio.toFloat()

        // The ratio is stored before this check, and it is negative only when exactly one part is
        // negative.
        if (aspectRatio < 0) throw IllegalArgumentException("Aspect ratio must be >= 0")
    }
}
