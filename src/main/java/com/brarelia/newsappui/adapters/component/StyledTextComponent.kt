/*
 * Adds optional text color, background color and text style on top of the normal text binding,
 * skipping each value that is null. The text style is applied only when the view is an
 * NBCTextView.
 */
package com.brarelia.newsappui.adapters.component

import android.widget.TextView
import com.brarelia.newsappcommon.views.NBCTextView

class StyledTextComponent(text: CharSequence?, hideIfEmpty: Boolean, private val style: TextStyle, layoutId: Int) : TextComponent(text, hideIfEmpty, layoutId) {

    override fun onBind(view: TextView) {
        // The base bind runs first so that these style settings are applied after it.
        super.onBind(view)
        style.color?.let { color -> view.setTextColor(color) }
        style.backgroundColor?.let { color -> view.setBackgroundColor(color) }
        if (view is NBCTextView) {
            style.textStyle?.let { textStyle ->
                view.setTextStyle(textStyle)
            }
        }
    }
}
