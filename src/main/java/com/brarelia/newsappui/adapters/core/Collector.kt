package com.brarelia.newsappui.adapters.core

import android.support.v7.widget.RecyclerView

/**
 * Supplies the items that CoreAdapter shows, and tells the adapter when they change.
 */
interface Collector<T> {
    var adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>
    fun getItemCount(): Int
    fun getItem(index: Int): T
}
