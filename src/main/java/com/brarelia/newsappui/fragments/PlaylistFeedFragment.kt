/*
 * Shows the feeds of a single playlist type. The secondary constructor stores the type's name in
 * the arguments, and the lazy `type` reads it back, so the feed query and the section filter both
 * use the same type.
 */
package com.brarelia.newsappui.fragments

import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.structures.FeedCollection
import com.brarelia.newsappui.R
import rx.Observable

public open class PlaylistFeedFragment() : BaseFeedFragment() {
    private val FEED_PLAYLIST_TYPE = "feedPlaylistType"

    constructor(type: Feed.PlaylistType): this() {
        arguments.putString(FEED_PLAYLIST_TYPE, type.toString())
        arguments.putInt(ARGS_TITLE_LOGO, R.drawable.nav_bar_logo)
    }

    private val type: Feed.PlaylistType by lazy {
        // A missing argument falls back to Sections; `valueOf` throws if the stored name matches
        // no constant.
        val string = arguments.getString(FEED_PLAYLIST_TYPE, Feed.PlaylistType.Sections.toString())
        Feed.PlaylistType.valueOf(string)
    }

    override val feedQuery: Observable<List<FeedCollection>> by lazy {
        modelStore.feedsByPlaylistType(type).map { it.map { FeedCollection(it) } }
    }

    override fun sectionMatters(feed: Feed) = feed.playlistType == type
}
