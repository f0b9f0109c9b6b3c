/*
 * Adapts a NewsItem into a ShareableItem.
 */
package com.brarelia.newsappui.views

import com.brarelia.newsappcommon.model.storables.NewsItem

data class ShareableNewsItem(private val item: NewsItem) : ShareableItem {
    /**
     * The body is the title, a space, then the first non-empty value of shareUrl and shortUrl,
     * falling back to the item id.
     */
    override val body = "${item.title} " + (
            if (!item.shareUrl.isNullOrEmpty()) { item.shareUrl!! }
            else if (!item.shortUrl.isNullOrEmpty()) { item.shortUrl!! }
            else { item.id })
    override val subject = item.title
    override val imageUrl = item.coverArt?.url
    override val shareId = item.id
    override val type = item.type
}
