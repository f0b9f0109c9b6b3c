/*
 * A front collector whose items use the cover news item layout, and which shows a lede only when
 * the feed is a multifeed parent.
 */
package com.brarelia.newsappui.fragments

import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.component.StandardFrontComponentizer

/**
 * Front collector whose items use the cover news item layout.
 */
open class GridSubItemCollector(storyClick: (String) -> Unit) : StandardFrontCollector(storyClick) {
    override val componentizer: StandardFrontComponentizer = object: StandardFrontComponentizer(storyClick) {
        override val itemLayout = R.layout.cover_newsitem
    }

    /**
     * A null feed compares unequal to MultifeedParent, so it gets no lede.
     */
    override fun showLede(feed: Feed?) = feed?.type == Feed.Type.MultifeedParent
}
