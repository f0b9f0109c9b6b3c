/*
 * refreshContent replaces the whole list with feedQuery's result. A section-change event reloads
 * only that feed through getFeedCollection and swaps it into the current list by feed id. Both
 * paths end in show, which stores the list in collections and builds a new ComponentAdapter from
 * createItem. Subscriptions are registered with untilDestroy and deliver on the main thread, so
 * collections is written only there.
 */
package com.brarelia.newsappui.fragments

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brarelia.newsappcommon.analyticssupport.AnalyticsAction
import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.structures.FeedCollection
import com.brarelia.newsappcommon.model.sync.FeedsService
import com.brarelia.newsappcommon.rx.ReportErrorObserver
import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.component.ComponentAdapter
import com.brarelia.newsappui.adapters.component.ComponentItem
import com.brarelia.newsappui.adapters.core.BasicListCollector
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Lists a set of feeds, one item each, in sectionsList. The list is loaded from feedQuery when the
 * content is refreshed; when a sync changes one of the feeds, only its item is loaded again.
 */
abstract class SectionFragment : NBCNavFragment() {

    /**
     * Set in onViewCreated; reading it before then throws. show touches it only while view is
     * non-null.
     */
    lateinit var sectionsList: RecyclerView

    /**
     * The list last shown, which refreshFeed and the default sectionMatters search by feed id. It
     * is empty until the first load, so before then no section event matters by default.
     */
    private var collections: List<FeedCollection> = emptyList()

    /**
     * The feeds to list, in order.
     */
    protected abstract val feedQuery: Observable<List<FeedCollection>>

    protected abstract fun getFeedCollection(feed: Feed): Observable<FeedCollection>

    protected abstract fun createItem(feedCollection: FeedCollection, position: Int): ComponentItem

    /**
     * Whether a change to this feed changes the list.
     */
    protected open fun sectionMatters(feed: Feed): Boolean = collections.any { it.feed.id == feed.id }

    protected open val configurator: (com.brarelia.newsappui.adapters.component.ComponentViewHolder) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.feed_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sectionsList = view.findViewById(R.id.recyclerview) as RecyclerView
        sectionsList.layoutManager = LinearLayoutManager(context)
    }

    override fun refreshContent() {
        // Stamped before the query is subscribed, so it marks when the refresh started rather than
        // when data arrived.
        lastRefreshedTime = System.currentTimeMillis()
        untilDestroy(feedQuery.observeOn(AndroidSchedulers.mainThread())
                .subscribe(ReportErrorObserver("SectionFragment:refreshContent") { show(it) }))
    }

    /**
     * Loads the feed's item again, in its place.
     */
    open fun refreshFeed(feed: Feed) {
        // Example: if collections holds feeds a, b and c and b is reloaded, the result a, b', c
        // keeps the order and positions. A collection whose feed id is not in the list is not
        // added.
        untilDestroy(getFeedCollection(feed).observeOn(AndroidSchedulers.mainThread())
                .subscribe(ReportErrorObserver("SectionFragment:refreshFeed") { collection ->
                    show(collections.map { if (it.feed.id == collection.feed.id) collection else it })
                }))
    }

    private fun show(list: List<FeedCollection>) {
        collections = list
        // A result can arrive while there is no view. collections is still updated so that a later
        // refreshFeed maps over it, but no adapter is set.
        if (view != null) {
            // A new adapter rebuilds every item and its position rather than updating rows in
            // place.
            sectionsList.adapter = ComponentAdapter(
                    BasicListCollector(list.mapIndexed { position, collection -> createItem(collection, position) }),
                    configurator)
        }
    }

    fun onEventMainThread(event: FeedsService.Event.OnSectionChanged) {
        // Events that carry no feed are ignored.
        event.feedResult.feed?.let {
            if (sectionMatters(it)) {
                refreshFeed(it)
            }
        }
    }

    override fun getBackEvent(): AnalyticsAction = AnalyticsAction.BACK_FROM_FRONT

    override fun getPrimarySectionId(): String = ""
}
