/*
 * Maps a feed to a FeedCollection of its playlist stories, capped at limit when limit is non-null;
 * the concatMap in groupCollections keeps the feeds in order.
 */
package com.brarelia.newsappcommon.model.store

import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.structures.FeedCollection
import rx.Observable
import rx.functions.Func1

internal class NBCModelStoreFeedCollection internal constructor(private val limit: Int?, private val store: NBCModelStore) : Func1<Feed, Observable<FeedCollection>> {
    override fun call(feed: Feed): Observable<FeedCollection> = store.playlistWithItemsForFeed(feed, limit)
}
