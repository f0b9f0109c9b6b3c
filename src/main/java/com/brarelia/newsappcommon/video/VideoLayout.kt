/*
 * Sizes a video container. If the parent does not fix the height, the height becomes the full
 * display height in landscape or a 16:9 height derived from the width in portrait. Every child is
 * then remeasured to fit within that size.
 */
package com.brarelia.newsappcommon.video

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout
import com.brarelia.newsappcommon.instrumentation.NBCLog

class VideoLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    // Default to a 16x9 (1.77) aspect ratio when measurements are not exact
    private val sixteenNineRatio = 0.5625f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)
      if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
        NBCLog.d("VideoLayout", "OnMeasure, base size ${measuredWidth} x ${measuredHeight}")
        val height = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          // Use the full screen height in landscape
          context.resources.displayMetrics.heightPixels
        } else {
          (measuredWidth * sixteenNineRatio).toInt()
        }
        setMeasuredDimension(measuredWidth, height)
      }

      (0..childCount - 1).map {
            getChildAt(it)
          }
          .forEach {
            // super.onMeasure measured the children against the original spec; AT_MOST lets them
            // stay smaller but caps them to the adjusted box.
            it.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST))
          }
    }
}
