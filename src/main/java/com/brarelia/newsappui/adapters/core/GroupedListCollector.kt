/*
 * Flattens a list of groups, each with an optional header item, into one index space for the
 * adapter. Positions map back to a group and offset by walking group sizes, and a header takes
 * offset zero only if it is non-null and its group has items.
 */
package com.brarelia.newsappui.adapters.core

import android.support.v7.widget.RecyclerView

class GroupedListCollector<T> : Collector<T> {
    override lateinit var adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>
    private val groups: MutableList<MutableList<T>> = mutableListOf()
    private val headers: MutableList<T?> = mutableListOf()

    fun setList(index: Int, list: List<T>) {
        groups[index] = list.toMutableList()
        adapter.notifyDataSetChanged()
    }

    /**
     * Does not notify the adapter, unlike setList.
     */
    fun addGroup(header: T?, list: List<T> = listOf()) {
        headers.add(header)
        groups.add(list.toMutableList())
    }

    fun headerOffset(index: Int) = if (headers[index] == null || groups[index].size == 0) 0 else 1

    fun groupSize(index: Int) = groups[index].size + headerOffset(index)

    fun getIndexPath(index: Int): IndexPath {
        var i = index
        var group = -1
        var offset = 0
        // Walk the groups until the remaining index falls inside one
        while (i >= 0) {
            ++group
            offset = i
            // E.g. sizes 3 and 2 with index 4: group 0 leaves i=1, group 1 leaves i=-1, giving
            // group 1, offset 1.
            i -= groupSize(group)
        }
        return IndexPath(group = group, offset = offset)
    }

    override fun getItem(index: Int): T {
        val indexPath = getIndexPath(index)
        if (indexPath.offset == 0) {
            headers[indexPath.group]?.let { return it }
        }

        return groups[indexPath.group][indexPath.offset - headerOffset(indexPath.group)]
    }

    override fun getItemCount(): Int {
        return (0..groups.size - 1).sumBy { groupSize(it) }
    }

    data class IndexPath(
        val group: Int,
        val offset: Int
    )
}
