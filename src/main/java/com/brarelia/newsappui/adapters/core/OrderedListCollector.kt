/*
 * Keeps items sorted by natural order and reports each change to the adapter individually: setItem
 * finds the slot by binary search, replacing an equal-comparing item or inserting at the sorted
 * position.
 */
package com.brarelia.newsappui.adapters.core

import android.support.v7.widget.RecyclerView

import java.util.Collections

class OrderedListCollector<T : Comparable<T>>(
        list: List<T> = listOf(),
        private val circular: Boolean = false
) : Collector<T> {
    override lateinit var adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>
    private var list: MutableList<T> = list.sorted().toMutableList()

    override fun getItem(index: Int): T {
        var i = index
        if (circular)
            i %= list.size

        return list[i]
    }

    fun setItems(items: List<T>) {
        list = items.sorted().toMutableList()
        adapter.notifyDataSetChanged()
    }

    fun setItem(item: T) {
        putAt(item, Collections.binarySearch(list, item))
    }

    private fun putAt(item: T, i: Int) {
        if (i >= 0) {
            val oldHash = list[i].hashCode()
            list[i] = item
            // Replacement only triggers a redraw when the hash codes differ, so a changed item
            // with an unchanged hash won't refresh.
            if (list[i].hashCode() != oldHash)
                adapter.notifyItemChanged(i)
        } else {
            // binarySearch returns -(insertion point)-1 when the item is absent; e.g. -3 means
            // insert at index 2.
            val index = -i - 1
            if (index < list.size) {
                list.add(index, item)
                adapter.notifyItemInserted(index)
            } else {
                list.add(item)
                adapter.notifyItemInserted(index)
            }
        }
    }

    override fun getItemCount(): Int {
        return if (circular && list.size > 0) Int.MAX_VALUE else list.size
    }
}
