/*
 * Builds a multifeed front as one section per feed in a group. feedQuery loads the group's
 * collections. createItem then turns each collection into a header item holding three components:
 * the title, a click action that opens that feed's own front, and a nested adapter of its stories.
 * Both queries pass STORIES_PER_FEED, so each section and each single-feed reload is capped at six
 * stories. The constructor's arguments carry the feed id, group and title that the other members
 * read back.
 */
package com.brarelia.newsappui.fragments

import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.structures.FeedCollection
import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.component.ClickActionComponent
import com.brarelia.newsappui.adapters.component.ComponentAdapter
import com.brarelia.newsappui.adapters.component.ComponentItem
import com.brarelia.newsappui.adapters.component.ComponentViewHolder
import com.brarelia.newsappui.adapters.component.SublistComponent
import com.brarelia.newsappui.adapters.component.TextComponent
import rx.Observable

/**
 * The front of a multifeed parent: each feed of its group is a section, a title that opens the
 * feed's front over a grid of its first stories.
 */
class StandardMultiFrontFragment() : MultiFrontFragment() {

    constructor(feed: Feed, previousTitle: String?) : this() {
        arguments.putString(FEED_ID, feed.id)
        // A feed with no group is treated as a group of its own, keyed by its own id.
        arguments.putString("group", feed.group ?: feed.id)
        arguments.putString(ARGS_TITLE, previousTitle ?: feed.title)
    }

    /**
     * This is a getter, so each access reads the "group" argument again and builds a new query. A
     * missing argument queries the group "".
     */
    override val feedQuery: Observable<List<FeedCollection>>
        get() = modelStore.groupCollections(arguments.getString("group", ""), true, STORIES_PER_FEED)

    override fun getFeedCollection(feed: Feed): Observable<FeedCollection> =
            modelStore.playlistWithItemsForFeed(feed, STORIES_PER_FEED)

    /**
     * The binder gets this fragment before its invoke is handed out as the configurator.
     */
    override val configurator: (ComponentViewHolder) -> Unit = SubitemsBinder().also { it.fragment = this }::invoke

    override fun createItem(feedCollection: FeedCollection, position: Int): ComponentItem {
        val feed = feedCollection.feed
        // A tap on a story shows details for the tapped item within this feed's id.
        val collector = getSubitemCollector { showDetails(feed.id, it); Unit }
        val adapter = ComponentAdapter(collector)
        // The collector is filled before the item is returned, so the nested adapter already has
        // rows when it is bound.
        collector.updateForNewsItems(feed, feedCollection.items)
        // The item id is the feed id's hashCode widened to Long, so the same feed gets the same id
        // on every rebuild. The header text prefers parentTitle over title.
        return ComponentItem(feed.id.hashCode().toLong(), position.toLong(), R.layout.section_header, listOf(
                TextComponent(feed.parentTitle ?: feed.title),
                ClickActionComponent(R.id.itemview_text) { showFront(feed.id) },
                SublistComponent(adapter)))
    }

    override fun getPrimarySectionId(): String = arguments.getString(FEED_ID, "")

    override fun trackDisplayEvent() {
        eventTracker.trackPageFront(primarySectionId)
    }

    companion object {
        private const val FEED_ID = "feedId"
        private const val STORIES_PER_FEED = 6
    }
}
