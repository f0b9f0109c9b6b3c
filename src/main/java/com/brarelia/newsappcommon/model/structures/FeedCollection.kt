/*
 * Holds a feed with its items, compared by value on both, with a cover image derived lazily from
 * the items.
 */
package com.brarelia.newsappcommon.model.structures

import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.storables.NewsItem

/**
 * A feed and its items.
 */
@Suppress("EqualsOrHashCode")
class FeedCollection(val feed: Feed,
                     val items: List<NewsItem> = emptyList()) {
    /**
     * The first non-null coverArtUrl in item order, computed once; null if there are no items or
     * none has one.
     */
    val imageUrl by lazy {
        items.asSequence().map { it.coverArtUrl }.firstOrNull { it != null }
    }

    override fun equals(other: Any?): Boolean =
            (this === other) || ((other is FeedCollection) && (feed == other.feed) && (items == other.items))

    override fun hashCode(): Int =
            31 * feed.hashCode() + items.hashCode()

    override fun toString(): String =
            "FeedCollection(feed=$feed, items=$items)"
}
