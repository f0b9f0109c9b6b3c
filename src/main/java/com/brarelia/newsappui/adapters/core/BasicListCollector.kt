/*
 * Supplies items from a fixed list to an adapter, optionally wrapping indices so the list repeats
 * endlessly.
 */
package com.brarelia.newsappui.adapters.core

import android.support.v7.widget.RecyclerView

class BasicListCollector<T>(
    private var list: List<T> = listOf(),
    private val circular: Boolean = false
) : Collector<T> {
    override lateinit var adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>

    override fun getItem(index: Int): T {
        var i = index
        if (circular)
            i %= list.size

        return list[i]
    }

    override fun getItemCount(): Int {
        // An empty list keeps the count at zero even when circular, so getItem is never asked to
        // wrap by zero.
        return if (circular && list.isNotEmpty()) Int.MAX_VALUE else list.size
    }
}
