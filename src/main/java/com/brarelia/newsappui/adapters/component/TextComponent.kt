/*
 * Binds nullable text to a TextView, passing true to maybeHide only when hideIfEmpty is set and
 * the text is null or empty.
 */
package com.brarelia.newsappui.adapters.component

import android.widget.TextView
import com.brarelia.newsappui.R

open class TextComponent(private val text: CharSequence?, private val hideIfEmpty: Boolean = false, id: Int = R.id.itemview_text)
    : Component<TextView>(id, TextView::class.java) {
    override fun onBind(view: TextView) {
        view.maybeHide(hideIfEmpty && (text == null || text.isEmpty()))
        view.text = text
    }
}
