/*
 * Draws a quote block as a span: each line it covers gets a filled background, and its leading
 * margin holds a vertical stripe set one gap in from the margin edge.
 */
package com.brarelia.newsappui.views

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan

class NBCQuoteSpan(private val backgroundColor: Int, private val stripeColor: Int, private val stripeWidth: Float, private val gap: Float) : LeadingMarginSpan, LineBackgroundSpan {

    /**
     * The stripe plus a gap on each side, truncated: stripe 4.5 with gap 8 gives 20.5, so 20
     * pixels.
     */
    override fun getLeadingMargin(first: Boolean): Int = (stripeWidth  + 2 * gap).toInt()

    override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout) {
        // The paint is shared with text drawing, so its style and color are saved and restored
        // around the stripe.
        val ps = p.style
        val pc = p.color
        p.style = Paint.Style.FILL
        p.color = stripeColor
        c.drawRect((x + gap), top.toFloat(), (x + dir * stripeWidth + gap), bottom.toFloat(), p)
        p.style = ps
        p.color = pc
    }

    override fun drawBackground(c: Canvas, p: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, lnum: Int) {
        val pc = p.color
        p.color = backgroundColor
        c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), p)
        p.color = pc
    }
}
