/*
 * Builds the standard component lists for feed rows and news item rows. A feed row shows the
 * parent title, or the feed's own title when there is none, plus the feed image. It passes the
 * feed id to the click and selection callbacks. By default those callbacks do nothing and report
 * the row as not selected.
 */
package com.brarelia.newsappui.adapters.component

import android.view.View
import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappui.R

fun feedComponentItem(feed: Feed, menuType: Int, clicked: (String) -> Unit = {}, selected: (String) -> Boolean = { false }) =
    ComponentItem(
        id = feed.id.hashCode().toLong(),
        order = feed.feedOrder.toLong(),
        viewType = menuType,
        components = listOf(
            TextComponent(feed.parentTitle ?: feed.title),
            ImageComponent(feed.imageUrl, R.drawable.image_placeholder_primary),
            ClickActionComponent(click = { clicked(feed.id) }),
            SelectionComponent(isSelected = { selected(feed.id) })
        ))

fun newsItemViewComponents(newsItem: NewsItem): List<Component<out View>> = listOf(
        TextComponent(newsItem.title),
        ImageComponent(newsItem.coverArtUrl))
