/*
 * Builds one peek-style story view per news item for the pager. Each view gets the section id, the
 * peek layout and a white background.
 */
package com.brarelia.newsappui.adapters

import android.content.Context
import android.graphics.Color
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappui.R
import com.brarelia.newsappui.views.PeekStoryView

/**
 * A pager adapter that instantiates story views for pager.
 */
class StorylinePagerAdapter(private val sectionId: String, items: List<NewsItem>) : LifecyclePagerAdapter<NewsItem, PeekStoryView>(items) {
    /**
     * Every page shares this adapter's sectionId and uses the same peek layout.
     */
    override fun makeItem(c: Context, item: NewsItem): PeekStoryView {
        val storyView = PeekStoryView(c, sectionId, item, R.layout.peek)
        storyView.setBackgroundColor(Color.WHITE)
        return storyView
    }
}
