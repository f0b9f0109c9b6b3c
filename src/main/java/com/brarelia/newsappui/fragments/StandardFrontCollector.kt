/*
 * Lays out front items for a grid with inline ads, dividers and a lede. The collector wires a
 * `StandardFrontComponentizer` to the click listener and chooses card mode from a layout resource.
 * `getSpanSize` tells the grid how many columns each item type takes.
 */
package com.brarelia.newsappui.fragments

import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.component.FrontItemCollector
import com.brarelia.newsappui.adapters.component.StandardFrontComponentizer
import com.brarelia.newsappui.injection.D

open class StandardFrontCollector(
        listener: (String) -> Unit,
        compact: Boolean = !D.I().context.resources.getBoolean(R.bool.isLargeLayout))
    : FrontItemCollector(showCards = compact) {

    override val componentizer = StandardFrontComponentizer(listener)

    override val adLayout = R.layout.inline_ad
    override val adsEnabled = true
    override val fullWidthAds = true
    override val dividerLayout: Int
        get() = R.layout.linkout_divider


    override  fun showLede(feed: Feed?): Boolean = resources.getBoolean(R.bool.show_lede) && feed != null

    override fun getSpanSize(position: Int, spanCount: Int): Int {
        val viewType = getItem(position).viewType

        // `&&` binds tighter than `||`, so dividers are full width whether or not `fullWidthAds`
        // is set. With spanCount 4, ads, dividers and web widgets take 4 columns, a lede takes 3
        // and any other item takes 1. With spanCount 2, a lede takes 2.
        return if (fullWidthAds && viewType == adLayout || viewType == dividerLayout)
            spanCount
        else if (viewType == R.layout.cover_ledeitem)
            Math.min(3, spanCount)
        else if (viewType == R.layout.cover_webwidget)
            spanCount
        else
            1
    }

    override fun shouldPutExternalLinksAtBottom(feed: Feed?) = feed != null
}
