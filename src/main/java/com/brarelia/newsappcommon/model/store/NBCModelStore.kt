package com.brarelia.newsappcommon.model.store

import android.util.Pair
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.storables.HistoryItem
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.storables.NewsItemContent
import com.brarelia.newsappcommon.model.storables.SavedItem
import com.brarelia.newsappcommon.model.structures.FeedCollection
import com.brarelia.newsappcommon.model.structures.NewsItemResponse
import com.brarelia.newsappcommon.rx.ReportErrorObserver
import com.brarelia.newsappcommon.rx.observable
import com.brarelia.newsappcommon.utils.SimplePriorityScheduler
import java.util.Collections
import java.util.Date
import rx.Observable
import rx.Scheduler
import rx.Subscription
import rx.schedulers.Schedulers

/**
 * Store for feeds, news items, their content, saved items and history.
 * Work is run on three schedulers that share one priority manager: cleanup_scheduler for occasional cleanup,
 * update_scheduler for storing downloaded data and ui_scheduler for queries made on behalf of the UI.
 */
class NBCModelStore(modelStore: SqlModelStore) {
    companion object {
        private var CACHE_SIZE = 1232896
        private var HISTORY_LIMIT = 25
    }

    private val priorityManager = SimplePriorityScheduler("NBCModelStore")

    /**
     * Occasional cleanup work.
     */
    private val cleanup_scheduler: Scheduler = Schedulers.from(priorityManager.executorWithPriority(1))
    /**
     * Storing downloaded data.
     */
    val update_scheduler: Scheduler = Schedulers.from(priorityManager.executorWithPriority(5))
    /**
     * Queries made on behalf of the UI.
     */
    val ui_scheduler: Scheduler = Schedulers.from(priorityManager.executorWithPriority(10))

    /**
     * This must be declared before the addModel calls below, because Kotlin runs property
     * initializers in order and models would still be null otherwise.
     */
    internal val models = ArrayList<Model<*>>()

    private fun<T:SqlModelStore.StorableModel> addModel(model: Model<T>): Model<T> {
        models.add(model)
        return model
    }

    /**
     * Every model goes through addModel so that reset and resetCaches reach all of them.
     */
    internal val feedModel = addModel(modelStore.modelOf(Feed::class.java, CACHE_SIZE, Feed.indices))
    internal val newsItemModel = addModel(modelStore.modelOf(NewsItem::class.java, CACHE_SIZE, NewsItem.indices))
    internal val newsItemContentModel = addModel(modelStore.modelOf(NewsItemContent::class.java, CACHE_SIZE, mapOf()))
    internal val savedItemModel = addModel(modelStore.modelOf(SavedItem::class.java, CACHE_SIZE, SavedItem.indices))
    internal val historyItemModel = addModel(modelStore.modelOf(HistoryItem::class.java, CACHE_SIZE, HistoryItem.indices))

    /**
     * PlaylistItem links NewsItem rows (column item) to Feed rows (column feed), and cleanup
     * queries it by these names.
     */
    internal val playlistCollection = newsItemModel.collection("PlaylistItem", feedModel, "item", "feed")

    /**
     * A helper Observable; all Observables we return chain off this.
     * The Observable is replay(1)'d so that it doesn't get run every time we want to access the database.
     */
    private val registerObservable = observable { }
            .subscribeOn(ui_scheduler)
            .replay(1).autoConnect()

    
    /**
     * CAST makes the text column sort as numbers, so a feedOrder of 10 comes after 9 rather than
     * between 1 and 2.
     */
    internal val feedOrder = "CAST(feedOrder AS INTEGER)" // sort feedOrder numerically
    internal val priorityFeedOrder = "CAST(priority AS INTEGER), CAST(feedOrder AS INTEGER)" // sort priority, then feedOrder, numerically
    private val readDateDesc = "CAST(readDate AS INTEGER) DESC"
    private val saveDateDesc = "CAST(saveDate AS INTEGER) DESC"

    inner class Dangerous {
        fun reset(): Subscription {
            // This deletes every row of every model plus all playlist links, and runs on
            // ui_scheduler.
            return registerObservable.observeOn(ui_scheduler).map {
                for (model in models) model.delete()
                playlistCollection.clear()
            }.subscribe(ReportErrorObserver("reset database"))
        }
    }

    val dangerous = Dangerous()

    //------------------------------------------------------------------------------------------------------------------
    // Feeds
    //------------------------------------------------------------------------------------------------------------------

    fun feeds(): Observable<List<Feed>> {
        return registerObservable.observeOn(update_scheduler).map {
            feedModel.query(null, orderBy = feedOrder)
        }
    }

    /**
     * Take an updated list of Feeds. Replace the models with the new Feeds, but transfer over the
     * derived info of existing Feeds.
     */
    fun replaceFeeds(newFeeds: List<Feed>): Observable<List<Feed>> {
        return registerObservable.observeOn(update_scheduler).map {
            // feedOrder follows list position, so three feeds get 0, 1 and 2.
            var i = 0
            for (feed in newFeeds) {
                val byId = feedModel.getById(feed.id)
                if (byId != null)
                    // This carries over derived info from the stored feed with the same id, so a
                    // refreshed feed keeps its cache-date.
                    feed.copyDerivedInfo(byId) // This keeps the cache-date.
                feed.feedOrder = i++

                Thread.`yield`()
            }

            // There is one placeholder per new feed, so three feeds give "id not in (?,?,?)",
            // bound to their ids; stored feeds missing from the new list are deleted.
            val s = "id not in (${newFeeds.map { "?" }.joinToString(",")})" // create exclusion list
            feedModel.delete(s, newFeeds.map { it.id })

            Thread.`yield`()
            feedModel.store(newFeeds)
            Thread.`yield`()

            newFeeds
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // NewsItems
    //------------------------------------------------------------------------------------------------------------------

    private fun _storeCompleteNewsItems(list: List<NewsItemResponse.Entry>): List<Long> {
        val ids = newsItemModel.store(list)
        // Content is stored under the entry's id, and null content becomes an empty string.
        var contentList = list.map { entry ->
            NewsItemContent(entry.id, entry.content ?: "", entry.tags, entry.mediaList)
        }
        newsItemContentModel.store(contentList)
        Thread.`yield`()
        return ids
    }

    fun storeCompleteNewsItems(items: List<NewsItemResponse.Entry>): Observable<List<Long>> {
        return registerObservable.observeOn(update_scheduler).map {
            _storeCompleteNewsItems(items)
        }
    }

    fun replaceFeedItems(feed: Feed, items: List<NewsItemResponse.Entry>): Observable<List<NewsItem>> {
        return registerObservable.observeOn(update_scheduler).map {
            // Marking entries searchable puts them under the playlist rule in cleanup and makes
            // them visible to the title search.
            for (itemResponse in items) itemResponse.searchable = true

            feed.updateDerivedInfo(items)
            feedModel.store(listOf(feed))

            Thread.`yield`()

            // Insert the new NewsItems
            _storeCompleteNewsItems(items)

            Thread.`yield`()

            // Insert the new PlaylistItems
            playlistCollection.delete(feed.id)

            Thread.`yield`()

            playlistCollection.storeItems(items, feed.id)
            items
        }
    }

    fun clearFeed(feed: Feed): Observable<Int> {
        return registerObservable.observeOn(cleanup_scheduler).map {
            playlistCollection.delete(feed.id)
        }
    }

    fun getPositionInFirstFeedContaining(itemId: String): Observable<StoryPosition> {
        return firstFeedIdContainingItem(itemId).flatMap {
            getPositionInFeed(itemId, it ?: "")
        }
    }

    fun List<NewsItemResponse.Entry>.deepFindMediaItemById(itemId: String): NewsItemResponse.Entry? {
        // The empty check ends the recursion once a level has no children.
        if (isEmpty()) return null // Bail when there are no items.

        // Search this list first for the item.
        val find = firstOrNull { it.id == itemId }
        if (find != null) return find

        // Search recursively for it.
        val childList = ArrayList<NewsItemResponse.Entry>()
        for (entry in this) childList.addAll(entry.mediaList ?: Collections.emptyList())
        return childList.deepFindMediaItemById(itemId)
    }

    fun getHostedMediaItem(hostId: String, itemId: String): Observable<NewsItem?> {
        return getContent(hostId).map { content ->
            content?.mediaList?.let { it.deepFindMediaItemById(itemId) }
        }
    }

    fun getMediaItem(hostId: String?, itemId: String): Observable<NewsItem?> {
        // A missing host, or a host equal to the item, means the item is stored on its own;
        // otherwise it is looked up in the host's content mediaList, and the result is null if
        // there is no content or no media list.
        return if(hostId.isNullOrEmpty() || hostId == itemId) newsItemById(itemId) else getHostedMediaItem(hostId!!, itemId)
    }

    //------------------------------------------------------------------------------------------------------------------
    // History
    //------------------------------------------------------------------------------------------------------------------

    private fun historyItems(): List<HistoryItem> {
        return historyItemModel.query(null, orderBy = readDateDesc, limit = HISTORY_LIMIT.toString())
    }

    fun addToHistory(id: String): Observable<Long?> {
        return registerObservable.observeOn(ui_scheduler).map {
            val item = HistoryItem(id, Date())
            // This starts getNewsItemIfNotLocal without waiting for it, and errors are only
            // reported.
            D.I().apiManager.getNewsItemIfNotLocal(id).subscribe(ReportErrorObserver("addToHistory"))

            // Remove old items
            val removeOlder = historyItemModel.removeOlder("readDate", HISTORY_LIMIT)
            if (removeOlder > 0) NBCLog.d("NBCModelStore", "Deleted ${removeOlder} old history items")

            historyItemModel.store(listOf(item)).firstOrNull()
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Saved items
    //------------------------------------------------------------------------------------------------------------------
    private fun savedItems(): List<SavedItem> {
        return savedItemModel.query(null, orderBy = saveDateDesc)
    }

    //------------------------------------------------------------------------------------------------------------------
    // Getters
    //------------------------------------------------------------------------------------------------------------------

    /**
     * @param limit optional limit on items returned
     * @param excludeTypes item types to leave out
     */
    private fun storiesForFeed(feedId: String, limit: Int? = null, excludeTypes : Set<NewsItem.Type> = setOf()) : List<NewsItem> {
        // The limit is applied in the query before types are filtered out, so fewer than limit
        // items may come back.
        return playlistCollection.query(feedId, limit = limit?.toString()).filter { !excludeTypes.contains(it.type) }
    }

    // if we have a multifeed parent then remove the feed it names as related
    fun filterOutRelated(list: List<Feed>): List<Feed> {
        // Only the first parent's related id counts, and the feed with that id is dropped.
        // Without a parent the list is returned unchanged.
        val homeName = list.asSequence().map { if (it.type==Feed.Type.MultifeedParent) it.related else null }.firstOrNull{ it != null }
        return if (homeName == null) list else list.filter{ it.id != homeName }
    }

    /**
     * Get the list of stories for a section identified by id as an observable.
     */
    @JvmOverloads
    fun storiesForSectionid(sectionId: String, excludedTypes: Set<NewsItem.Type> = setOf(), scheduler: Scheduler = ui_scheduler): Observable<List<NewsItem>> {
        // These special ids ignore excludedTypes and scheduler.
        when (sectionId) {
            "XXXhistory" -> return history()
            "XXXsearch"  -> return Observable.just(cachedSearchResults)
            "XXXsaved"   -> return saved()
        }

        return registerObservable.observeOn(scheduler).map {
            storiesForFeed(sectionId, excludeTypes = excludedTypes)
        }
    }

    /** like storiesForSectionId but also gets the backing Feed if there is one
     */
    @JvmOverloads
    fun storiesForSectionidWithFeedIfExists(sectionId: String, excludedTypes: Set<NewsItem.Type> = setOf(), scheduler: Scheduler = ui_scheduler): Observable<Pair<Feed?, List<NewsItem>>> {
        return Observable.zip(
            feedById(sectionId),
            storiesForSectionid(sectionId, excludedTypes, scheduler)
        ) { feed, list -> Pair(feed,list) }
    }

    /** Like storiesForSectionId but if the itemId is not found in the feed prepend that item to the list
     */
    fun storiesForSectionIdIncludingStory(sectionId: String, itemId: String, excludedTypes: Set<NewsItem.Type> = setOf()): Observable<List<NewsItem>> {
        return storiesForSectionid(sectionId, excludedTypes).flatMap { stories ->
            if (!stories.any { it.id == itemId })
                // The item is put at the front of the list, and the observable errors if the item
                // is not stored at all.
                newsItemById(itemId).map {
                    (it ?: throw RuntimeException("Story not found")).let { story ->
                        arrayListOf(story).also { i ->
                            i.addAll(stories)
                        }
                    }
                }
            else
                Observable.just(stories)
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Clean up old data
    //------------------------------------------------------------------------------------------------------------------

    internal fun logCleanup(s: String, function: () -> Int) {
        val start = System.currentTimeMillis()
        // function() runs inside the string template, so the logged time covers the delete itself.
        NBCLog.d("NBCModelStore", "Cleaned ${function()} $s")
        NBCLog.d("NBCModelStore", "Clean $s took ${System.currentTimeMillis() - start}ms")
    }

    fun cleanup(): Observable<Unit> {
        return registerObservable.observeOn(cleanup_scheduler).map {
            dumpFeedCounts("BEFORE CLEANUP") // for diagnostics
            val start = System.currentTimeMillis()

            // Remove playlist items of feeds that no longer exist
            logCleanup("playlistItems") { playlistCollection.cleanupOrphans() }
            Thread.`yield`()

            // Remove news items that are not included in any playlist item, saved or in history;
            // the saved and history tables may not have been made yet.
            savedItemModel.ensureTableOnce()
            historyItemModel.ensureTableOnce()
            logCleanup("newsItems") {
                // Top-level items survive if they are in a playlist, saved or in history.
                newsItemModel.delete("searchable='true' AND id not in (select item from PlaylistItem) AND id not in (select id from SavedItem) AND id not in (select id from HistoryItem)", emptyList())
            }
            Thread.`yield`()

            // Remove the orphaned mediaList items
            logCleanup("mediaListItems") {
                // Nested media items have no playlist link, so they survive only if saved or in
                // history.
                newsItemModel.delete("searchable!='true' AND id not in (select id from SavedItem) AND id not in (select id from HistoryItem)", emptyList())
            }
            Thread.`yield`()

            // Remove the orphaned news item content
            logCleanup("newsItemContent") {
                // Content goes last so that it matches the news items left by the steps above.
                newsItemContentModel.delete("id not in (select id from NewsItem)", emptyList())
            }

            NBCLog.d("NBCModelstore", "Total cleanup time: ${System.currentTimeMillis() - start}ms")
            dumpFeedCounts("AFTER CLEANUP") // for diagnostics
        }
    }

    /**
     * Clears the in-memory caches of all models.
     */
    fun resetCaches() {
        // Only in-memory caches are cleared, and stored rows are untouched.
        for (m in models) m.clearCache()
    }

    //------------------------------------------------------------------------------------------------------------------
    // Diagnostics
    //------------------------------------------------------------------------------------------------------------------

    internal fun dumpFeedCounts(tag:String) { // for device diagnostics
        val feedIds = feedModel.query(null, orderBy = feedOrder)
        Thread.`yield`()
        NBCLog.d("NBCModelStore", "**** FEED COUNTS $tag")
        feedIds.forEach{
            val count = playlistCollection.countItemsInCollection(it.id)
            NBCLog.d("NBCModelStore", "Feed ${it.id} has $count items")

            Thread.`yield`()
        }
        NBCLog.d("NBCModelStore", "**********************")
    }

    //------------------------------------------------------------------------------------------------------------------
    // Easy Getters
    //------------------------------------------------------------------------------------------------------------------

    /**
     * The feeds of a group, each with at most limit of its stories.
     */
    fun groupCollections(group: String, excludeRelated: Boolean, limit: Int? = null): Observable<List<FeedCollection>> =
        registerObservable.observeOn(ui_scheduler)
            .map(NBCModelStoreFeedsByGroup(group, this))
            .map(NBCModelStoreExcludeRelated(excludeRelated, this))
            .flatMap(NBCModelStoreEachFeed)
            .concatMap(NBCModelStoreFeedCollection(limit, this))
            .toList()

    /**
     * @return observable which returns all feeds with the given playlistType.
     */
    fun feedsByPlaylistType(playlistType: Feed.PlaylistType): Observable<List<Feed>> {
        return registerObservable.observeOn(ui_scheduler).map {
            feedModel.query("_playlistTypeRaw=?", listOf(playlistType), feedOrder)
        }
    }

    /**
     * @return observable which returns all feeds with the given type.
     */
    fun feedsByType(type: Feed.Type): Observable<List<Feed>> {
        return registerObservable.observeOn(ui_scheduler).map {
            feedModel.query("_typeRaw=?", listOf(type), feedOrder)
        }
    }

    /**
     * if the feedId is missing from the db this will return null rather than throwing
     */
    fun feedById(id: String?): Observable<Feed?> =  registerObservable.observeOn(ui_scheduler).map {
        // A null or empty id gives null without a query.
        if (id.isNullOrEmpty()) null else feedModel.getById(id!!)
    }

    fun firstFeedIdContainingItem(itemId: String): Observable<String?> {
        return registerObservable.observeOn(ui_scheduler).map {
            playlistCollection.containingItem(itemId).firstOrNull()
        }
    }

    fun newsItemById(id: String?): Observable<NewsItem?> {
        return registerObservable.observeOn(ui_scheduler).map {
            newsItemModel.getById(id)
        }
    }

    fun getPositionInFeed(itemId: String, feedId: String) : Observable<StoryPosition> {
        return registerObservable.observeOn(ui_scheduler).map {
            StoryPosition(itemId, feedId, playlistCollection.positionOfItem(itemId, feedId))
        }
    }

    fun newsItemsWithTitleString(query: String): Observable<List<NewsItem>> {
        return registerObservable.observeOn(ui_scheduler).map {
            // The query is wrapped in % for a substring match, so % or _ inside it act as LIKE
            // wildcards. Only searchable items match.
            newsItemModel.query("title like ? AND searchable='true'", listOf("%$query%"))
        }
    }

    fun getContent(itemId: String): Observable<NewsItemContent?> {
        return registerObservable.observeOn(ui_scheduler).map {
            newsItemContentModel.getById(itemId)
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Misc Easy Getters
    //------------------------------------------------------------------------------------------------------------------

    /**
     * @return all items in history in descending date order ie most recent first.
     */
    fun history(): Observable<List<NewsItem>> {
        return registerObservable.observeOn(ui_scheduler).map {
            // History entries whose news item is no longer stored are dropped, so the list can be
            // shorter than HISTORY_LIMIT.
            historyItems().mapNotNull { historyItem ->
                newsItemModel.getById(historyItem.id)
            }
        }
    }

    fun deleteHistory(): Observable<Int> {
        return registerObservable.observeOn(ui_scheduler).map {
            historyItemModel.delete()
        }
    }

    fun saved(): Observable<List<NewsItem>> {
        return registerObservable.observeOn(ui_scheduler).map {
            // Saved entries without a stored news item are dropped, newest save first.
            savedItems().mapNotNull { savedItem ->
                newsItemModel.getById(savedItem.id)
            }
        }
    }

    fun isSaved(itemId: String): Observable<Boolean> {
        return registerObservable.observeOn(ui_scheduler).map {
            savedItemModel.getById(itemId) != null
        }
    }

    fun setSaved(id: String, saved: Boolean): Observable<Unit> {
        return registerObservable.observeOn(ui_scheduler).map {
            if (saved) {
                // This starts getNewsItemIfNotLocal without waiting for it, then stores the saved
                // row with the current date.
                D.I().apiManager.getNewsItemIfNotLocal(id).subscribe(ReportErrorObserver("setSaved"))
                savedItemModel.store(listOf(SavedItem(id, Date())))
            }
            else savedItemModel.deleteById(id)
            Unit
        }
    }

    fun playlistWithItemsForFeed(feed: Feed, limit: Int? = null): Observable<FeedCollection> {
        return registerObservable.observeOn(ui_scheduler).map {
            FeedCollection(feed, storiesForFeed(feed.id, limit))
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Some custom search results:
    //------------------------------------------------------------------------------------------------------------------

    var cachedSearchResults: List<NewsItem> = Collections.emptyList()
}
