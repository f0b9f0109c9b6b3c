/*
 * Supplies the page count and per-position items to CorePagerAdapter.
 */
package com.brarelia.newsappui.adapters.core

interface PagerCollector<T> {
    fun getItemCount(): Int
    fun getItem(index: Int): T
}
