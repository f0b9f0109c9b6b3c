/*
 * Builds one story view with a white background for each news item in the pager.
 */
package com.brarelia.newsappui.adapters

import android.content.Context
import android.graphics.Color
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappui.views.StoryView

/**
 * A pager adapter that instantiates story views for pager.
 */
class StoryViewPagerAdapter(items: List<NewsItem>) : LifecyclePagerAdapter<NewsItem, StoryView>(items) {
    /**
     * Called by the lifecycle adapter once for each story page it needs.
     */
    override fun makeItem(c: Context, item: NewsItem): StoryView {
        val storyView = StoryView(c, item)
        storyView.setBackgroundColor(Color.WHITE)
        return storyView
    }
}
