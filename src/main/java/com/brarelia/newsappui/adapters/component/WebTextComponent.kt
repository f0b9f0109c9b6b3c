/*
 * Renders an HTML string into a TextView. List items become bullet lines, the markup is parsed,
 * blockquote spans are swapped for a custom stripe span, and links become tappable. Empty text
 * blanks the view and may hide it.
 */
package com.brarelia.newsappui.adapters.component

import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.QuoteSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.brarelia.newsappui.R
import com.brarelia.newsappui.views.NBCQuoteSpan

class WebTextComponent(private var text: String?,
                       private val hideIfEmpty: Boolean = false, id: Int =
                               R.id.itemview_text)
    : Component<TextView>(id, TextView::class.java) {

    override fun onBind(view: TextView) {
        view.maybeHide(hideIfEmpty && text.isNullOrEmpty())

        if (!text.isNullOrEmpty()) {
            // Rewrites list markup case-insensitively, e.g. "<li>A</li>" becomes "&nbsp;&#8226;
            // A<br/>", a bullet line. The field is overwritten, so a later bind finds no tags
            // left.
            text = text!!.replace("<li>", "&nbsp;&#8226; ", true)
                    .replace("</li>", "<br/>", true)

            // Trimming drops whitespace that Html.fromHtml leaves at the ends, such as the
            // newlines after a final block element.
            view.text = replaceQuoteSpans(view, SpannableString(Html.fromHtml(text))).trim()
            view.movementMethod = LinkMovementMethod.getInstance()
            // Without this listener, a drag would let the link movement method scroll the text
            // inside the view.
            view.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    // Consume move events; other touches go on to the movement method
                    return event.action == MotionEvent.ACTION_MOVE
                }
            })
        } else {
            // A recycled view drops the previous item's text.
            view.text = ""
        }
    }

    private fun replaceQuoteSpans(view: View, spannable: Spannable): Spannable {
        // Collects every QuoteSpan across the whole text, as produced by blockquote tags, and
        // replaces each one in place.
        val quoteSpans = spannable.getSpans(0, spannable.length, QuoteSpan::class.java)

        for (quoteSpan in quoteSpans) {
            val start = spannable.getSpanStart(quoteSpan)
            val end = spannable.getSpanEnd(quoteSpan)
            // Start, end and flags are read before removal because a removed span no longer
            // reports them. The new span reuses all three, so it covers the same range with the
            // same behavior.
            val flags = spannable.getSpanFlags(quoteSpan)
            spannable.removeSpan(quoteSpan)
            spannable.setSpan(NBCQuoteSpan(view.resources.getColor(android.R.color.transparent)
                    , view.resources.getColor(R.color.grayd8d8d8)
                    , view.resources.getDimension(R.dimen.blockquote_stripe_width)
                    , view.resources.getDimension(R.dimen.blockquote_gap_width))
                    , start, end, flags)
        }

        return spannable
    }

}
