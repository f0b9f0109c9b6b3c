package com.brarelia.newsappui.adapters.core

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Creates and fills the view holders of CoreAdapter; the view type is the layout to inflate.
 */
interface Presenter<T, VH : RecyclerView.ViewHolder> {
    fun getItemId(item: T): Long
    fun getViewType(item: T): Int
    fun createViewHolder(parent: View, viewType: Int): VH
    fun present(item: T, holder: VH)
    fun detach(holder: VH)
}
