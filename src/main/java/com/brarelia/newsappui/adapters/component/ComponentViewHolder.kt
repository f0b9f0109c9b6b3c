/*
 * Pairs a recycled view with one binder, so the subview cache lasts across rebinds.
 */
package com.brarelia.newsappui.adapters.component

import android.support.v7.widget.RecyclerView
import android.view.View

open class ComponentViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
    val binder = ComponentBinder(view, viewType)
}
