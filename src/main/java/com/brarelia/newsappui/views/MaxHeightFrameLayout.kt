/*
 * Frame layout that caps its height at heightLimitPx, read from the maxHeight attribute. It does
 * this by swapping the incoming height spec for an AT_MOST spec of that size; Int.MAX_VALUE means
 * no cap.
 */
package com.brarelia.newsappui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.brarelia.newsappui.R

class MaxHeightFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {
    var heightLimitPx: Int = Int.MAX_VALUE

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightFrameLayout, defStyle, 0)
            heightLimitPx = typedArray.getDimensionPixelSize(R.styleable.MaxHeightFrameLayout_maxHeight, Int.MAX_VALUE)
            typedArray.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (heightLimitPx < Int.MAX_VALUE) {
            // With a 400px cap, content wanting 600px is measured at no more than 400px.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightLimitPx, MeasureSpec.AT_MOST))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    fun getContentLayout() : ViewGroup {
        // Throws if there is no view with id content or if that view is not a ViewGroup.
        return findViewById<View>(R.id.content) as ViewGroup
    }
}
