/*
 * Marks the view selected whenever the callback returns true at bind time.
 */
package com.brarelia.newsappui.adapters.component

import android.view.View

class SelectionComponent(layoutId: Int = 0, private val isSelected: () -> Boolean) : ViewComponent(layoutId) {
    override fun onBind(view: View) { view.isSelected = isSelected() }
}
