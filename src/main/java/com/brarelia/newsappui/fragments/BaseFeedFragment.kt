/*
 * Specializes SectionFragment so that a tab shows one feed instead of a section list. It inflates
 * the feed layout and wraps the given feed in a one-feed collection. Each row is built as a drawer
 * item that opens that feed when tapped. Display tracking reports the tab's tracking name.
 */
package com.brarelia.newsappui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.structures.FeedCollection
import com.brarelia.newsappui.R
import com.brarelia.newsappui.adapters.component.ComponentItem
import com.brarelia.newsappui.adapters.component.feedComponentItem

import rx.Observable

/*
 * Override most of the methods to be consistent with the tab as a feed
 */
abstract class BaseFeedFragment : SectionFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.feed_fragment, container, false)
    }

    override fun getFeedCollection(feed: Feed): Observable<FeedCollection> {
        // Observable.just emits the single-feed collection at once and then completes, so nothing
        // is loaded here.
        return Observable.just(FeedCollection(feed))
    }

    override fun createItem(feedCollection: FeedCollection, position: Int): ComponentItem {
        // A tap first opens the front or multi-front for the feed id. It then looks the feed up in
        // the model store and records a section-cell event with the id of the emitted feed, or
        // null when the store emits a null feed.
        return feedComponentItem(feedCollection.feed, R.layout.drawer_item, {
            feedCollection.feed.id.let {
                nbcActivity.showFrontOrMultiFront(it, null)
                modelStore.feedById(it).subscribe { feed -> eventTracker.trackEventSectionCell(feed?.id) }
            }
        })
    }

    override fun trackDisplayEvent() {
        eventTracker.trackPageTab(tabTrackingName)
    }
}
