/*
 * Fetches a primary and a supplemental feed configuration, merges them, stores the feed list, then
 * fetches and stores the stories of each selected feed, emitting one FeedResult per feed.
 * updateFeeds drives this flow. It clears the shared set of feeds in progress and posts a sticky
 * event. It then zips the two config downloads, each with its own fallback, replaces the stored
 * feeds and fans out into updateFeed calls. updateFeed turns every failure into a FeedResult
 * instead of ending the stream, and removes its feed from the in-progress set when its stream
 * terminates.
 */
package com.brarelia.newsappcommon.model.sync

import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.api.ApiManager
import com.brarelia.newsappcommon.model.api.JsonFetcher
import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.store.NBCModelStore
import com.brarelia.newsappcommon.utils.ApplicationVals
import de.greenrobot.event.EventBus
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import rx.Observable
import rx.functions.Func2
import rx.schedulers.Schedulers

/**
 * Downloads the feed configuration and the stories of each Feed.
 */
class UpdateManager(apiManager: ApiManager, modelStore: NBCModelStore, appVals: ApplicationVals, appConfig: ApplicationConfiguration, eventBus: EventBus) {

    /**
     * Encapsulates the result of updating a [Feed].
     */
    sealed class FeedResult(val feed: Feed?) {
        /**
         * Produced when the fetch fails with JsonFetcher.NoNewDataException.
         */
        class Unchanged(feed: Feed) : FeedResult(feed)

        /**
         * items is the size of the list emitted by replaceFeedItems after storing.
         */
        class Updated(feed: Feed, private val items: Int) : FeedResult(feed)

        class Gone protected constructor() : FeedResult(null)

        /**
         * Produced when the fetch fails with JsonFetcher.EmptyResponseException.
         */
        class Empty(feed: Feed) : FeedResult(feed)

        /**
         * Base for failure results; toString appends the throwable to the base description so logs
         * show the cause.
         */
        abstract class FeedError(feed: Feed, val exception: Throwable) : FeedResult(feed) {
            override fun toString(): String {
                return super.toString() + "  - " + exception
            }
        }

        class ApiError(feed: Feed, exception: JsonFetcher.ApiException) : FeedError(feed, exception)

        class IOError(feed: Feed, exception: IOException) : FeedError(feed, exception)
        /**
         * Catch-all for errors that match none of the other types; these are also reported as
         * nonfatal crashes.
         */
        class Error(feed: Feed, exception: Throwable) : FeedError(feed, exception)

        override fun toString(): String {
            return "FeedResult " + javaClass.simpleName + " - " + feed
        }
    }

    private val apiManager: ApiManager
    private val modelStore: NBCModelStore
    private val appVals: ApplicationVals
    private val appConfig: ApplicationConfiguration
    private val eventBus: EventBus
    /**
     * Backed by a ConcurrentHashMap because each feed's doOnTerminate removes it, possibly on
     * another thread, while other feeds are still in the set.
     */
    private val _updatingFeeds = Collections.newSetFromMap<Feed>(ConcurrentHashMap<Feed, Boolean>())
    /**
     * Returns a copy, so callers and posted events never see later additions or removals.
     */
    internal val updatingFeeds: Set<Feed>
        get() = _updatingFeeds.toSet()

    /**
     * True from the start of updateFeeds until the list of feeds to update has been chosen.
     */
    internal var preparing: Boolean = false
        private set

    init {
        this.apiManager = apiManager
        this.modelStore = modelStore
        this.appVals = appVals
        this.appConfig = appConfig
        this.eventBus = eventBus
    }

    private fun updateFeed(feed: Feed): Observable<FeedResult> {
        // Reads the stored items first; when none are stored, true is passed to loadFeedItems,
        // which the log describes as forcing a network fetch.
        return modelStore.storiesForSectionid(feed.id, scheduler = modelStore.update_scheduler)
                .flatMap { items ->
                    if (items.isEmpty()) {
                        NBCLog.d(TAG, "Feed " + feed.id + " is currently empty, forcing network fetch")
                    }
                    return@flatMap apiManager.loadFeedItems(feed, items.isEmpty())
                }.doOnSubscribe {
                    NBCLog.d(TAG, "Download of feed " + feed.toString() + " " + feed.getPopulatedFeedUrl(appConfig, appVals))
                }
                .flatMap { storyResultWithPendingEtag ->
                    modelStore.replaceFeedItems(feed, storyResultWithPendingEtag.result)
                            .map { items -> FeedResult.Updated(feed, items.size) }
                            .cast(FeedResult::class.java)
                            .map { updated ->
                                // The etag is confirmed only once the items have been stored
                                storyResultWithPendingEtag.confirmEtag.invoke()
                                // Runs only after replaceFeedItems has emitted, so a failure while
                                // storing leaves the etag unconfirmed.
                                updated
                            }

                }.onErrorReturn { e ->
                    if (e is JsonFetcher.EmptyResponseException) {
                        feed.let {
                            FeedResult.Empty(feed)
                        }
                    } else if (e is JsonFetcher.NoNewDataException) {
                        FeedResult.Unchanged(feed)
                    } else if (e is JsonFetcher.ApiException) {
                        FeedResult.ApiError(feed, e)
                    } else if (e is IOException) {
                        FeedResult.IOError(feed, e)
                    } else {
                        D.I().crashManager.reportNonfatal(e, "UpdateManager:updateFeed " + feed.id)
                        FeedResult.Error(feed, e)
                    }
                }.doOnCompleted {
                    NBCLog.d(TAG, "Download of feed " + feed.id + " completed")
                }.doOnTerminate { _updatingFeeds.remove(feed) }
    }

    private fun getLoadFeedsObservable(sectionsConfigUrl: Observable<String>): Observable<JsonFetcher.ResultWithPendingEtag<List<Feed>>> {
        // Results are observed on the computation scheduler, so the zip merge and the later
        // flatMaps run there.
        return apiManager.loadFeeds(sectionsConfigUrl).observeOn(Schedulers.computation())
    }

    /**
     * @param background if true, feeds with a priority of 2 or higher are skipped
     * @param topPrioritySection if not empty, the Feed with this id is updated before all others.
     * @param onlyTopPriority if true, only the top priority Feed is updated
     */
    fun updateFeeds(background: Boolean, topPrioritySection: String, onlyTopPriority: Boolean): Observable<FeedResult> {
        NBCLog.i(TAG, "Start updating feeds: background:$background, topPrioritySection:$topPrioritySection, onlyTopPriority:$onlyTopPriority")
        // Clearing here drops any feeds still listed from an earlier run.
        _updatingFeeds.clear()
        preparing = true
        eventBus.postSticky(FeedsService.Event.OnUpdatingSetChanged(updatingFeeds, preparing))
        // zip emits only once both configs have produced a result. Each side falls back on error,
        // so a failed download does not fail the whole update.
        return Observable.zip(
                getLoadFeedsObservable(appConfig.getFeedConfigEndpoint(appVals.appIdentity, appVals.appPlatformIdentity))
                        .onErrorResumeNext { throwable ->
                            if (throwable is JsonFetcher.NoNewDataException) {
                                NBCLog.i(TAG, "No change to feed config")
                            } else {
                                D.I().crashManager.reportNonfatal(throwable, "UpdateManager:updateFeeds")
                            }
                            // If we error we map the existing feeds to a Result with no-op pending etag function
                            modelStore.feeds().map<JsonFetcher.ResultWithPendingEtag<List<Feed>>> { feeds -> JsonFetcher.ResultWithPendingEtag(feeds, { }) }
                        },
                getLoadFeedsObservable(appConfig.getSupplementalFeedConfigEndpoint())
                        .onErrorResumeNext { throwable ->
                            D.I().crashManager.reportNonfatal(throwable, "UpdateManager:updateFeeds")
                            // If the supplemental config fails, an empty list is used and the
                            // primary feeds pass through unchanged.
                            Observable.just(emptyList<Feed>()).map { feeds -> JsonFetcher.ResultWithPendingEtag(feeds, { }) }
                        },
                Func2 { p1: JsonFetcher.ResultWithPendingEtag<List<Feed>>, p2: JsonFetcher.ResultWithPendingEtag<List<Feed>> ->
                    // Supplemental feeds replace feeds with the same id and are inserted at their feed order
                    var merged = ArrayList<Feed>(p1.result)
                    // Example: primary [A, B, C] and supplemental B with feedOrder 0. B is first
                    // removed, giving [A, C], and is then inserted at index 0, giving [B, A, C].
                    p2.result.forEach { feed ->
                        merged = merged.filter { it.id != feed.id }.toMutableList() as ArrayList<Feed>
                        merged.add(feed.feedOrder, feed)
                    }
                    // Only the primary config's confirmEtag is carried forward.
                    JsonFetcher.ResultWithPendingEtag(merged, p1.confirmEtag)
                }
        )
        .flatMap{ result ->
            NBCLog.i(TAG, "Replacing " + result.result.size + " new feeds on thread " + Thread.currentThread())
            // The primary etag is confirmed only after replaceFeeds emits the stored list, which
            // is then passed on unchanged.
            modelStore.replaceFeeds(result.result).map { result.confirmEtag.invoke(); it }
        }
        .flatMap { feeds ->
                    var topFeed: Feed? = null
                    if (!topPrioritySection.isEmpty()) {
                        NBCLog.d(TAG, "Filtering  " + feeds.size + " for top priority:" + topPrioritySection)
                        // An id that matches no feed leaves topFeed null, and the update proceeds
                        // as if no top section were given.
                        topFeed = feeds.firstOrNull { feed -> feed.id == topPrioritySection }
                    }

                    val filtered = if (onlyTopPriority) {
                        emptyList<Feed>()
                    } else {
                        // Example: with background true, a feed with priority 2 is skipped. The
                        // top section is always excluded here because it is updated separately.
                        feeds.filter { feed ->
                            !(background && feed.priority >= 2) && feed.id != topPrioritySection
                        }
                    }

                    NBCLog.d(TAG, "Exploding observable of " + filtered.size + " feeds" + if (topFeed != null) " and top priority:" + topFeed.id else "")
                    preparing = false
                    _updatingFeeds.addAll(filtered)
                    if (topFeed != null) {
                        _updatingFeeds.add(topFeed)
                        // concat subscribes to the merged remaining feeds only after the top
                        // feed's stream completes, so the top feed finishes first and the rest
                        // then run concurrently.
                        Observable.concat(updateFeed(topFeed), Observable.merge(filtered.map { feed -> updateFeed(feed) }))
                    } else {
                        // Without a top feed, all filtered feeds are fetched concurrently. With
                        // onlyTopPriority set and no matching top feed, this stream is empty and
                        // completes at once.
                        Observable.from(filtered).flatMap { feed -> updateFeed(feed) }
                    }
                }
    }

    companion object {
        /**
         * Log tag used by every NBCLog call in this class.
         */
        internal var TAG = UpdateManager::class.java.simpleName
    }
}
