/*
 * Attaches a click callback to a bound view and removes it on unbind.
 */
package com.brarelia.newsappui.adapters.component

import android.support.annotation.IdRes
import android.view.View

class ClickActionComponent(@IdRes viewId: Int = 0,
                           private val click: (View) -> Unit) : ViewComponent(viewId) {
    override fun onBind(view: View) {
        // The callback receives the view that was bound.
        view.setOnClickListener { click(view) }
    }

    override fun onUnbind(view: View) {
        view.setOnClickListener(null)
    }
}
