/*
 * Fetches feeds, feed entries, single news items and the app configuration as JSON through
 * JsonFetcher and returns them as RxJava Observables. Most results come paired with a pending etag
 * confirmation that the caller runs once it has handled the data. getNewsItem runs that
 * confirmation itself, and only after NBCModelStore has stored the entries. The two IfNotLocal
 * methods read the store first and fall back to getNewsItem, which fills the store so a second
 * read then finds the data.
 */
package com.brarelia.newsappcommon.model.api

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.fasterxml.jackson.databind.ObjectMapper
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.storables.NewsItemContent
import com.brarelia.newsappcommon.model.store.NBCModelStore
import com.brarelia.newsappcommon.model.structures.FeedResponse
import com.brarelia.newsappcommon.model.structures.NewsItemResponse
import com.brarelia.newsappcommon.utils.ApplicationVals
import rx.Observable
import rx.schedulers.Schedulers

class ApiManager(private val appVals: ApplicationVals, private val appConfig: ApplicationConfiguration, private val objectMapper: ObjectMapper, internal val modelStore: NBCModelStore, internal val jsonFetcher: JsonFetcher) {

    fun loadFeeds(feedUrl: Observable<String>): Observable<JsonFetcher.ResultWithPendingEtag<List<Feed>>> {
        return feedUrl.flatMap { url ->
            if (url.isNullOrEmpty()) {
                // A null or empty URL emits an empty feed list with a no-op confirmation, and no
                // request is made.
                Observable.just(JsonFetcher.ResultWithPendingEtag(emptyList(), {}))
            } else {
                jsonFetcher.fetchJsonObject(url, FeedResponse::class.java, false, "feedconfig", true).map { etag ->
                    JsonFetcher.ResultWithPendingEtag(etag.result.entries, etag.confirmEtag)
                }
            }
        }
    }

    fun loadFeedItems(feed: Feed, force: Boolean): Observable<JsonFetcher.ResultWithPendingEtag<List<NewsItemResponse.Entry>>> {
        // The last flag is true only for feeds with priority 1 or lower, while force is passed
        // through unchanged.
        return jsonFetcher.fetchJsonObject(feed.getPopulatedFeedUrl(appConfig, appVals), NewsItemResponse::class.java, force, feed.id, feed.priority <= 1).map { etag ->
            if (TextUtils.isEmpty(feed.analyticsPlaylistId) && !TextUtils.isEmpty(etag.result.playListId)) {
                // This changes the passed Feed: an existing playlist id is never overwritten, and
                // only an empty one is filled from the response.
                feed.analyticsPlaylistId = etag.result.playListId
            }
            JsonFetcher.ResultWithPendingEtag(etag.result.entries, etag.confirmEtag) }
    }

    fun getNewsItem(url: String): Observable<NewsItem> {
        return getNewsItem(url, appVals.videoAssetType)
    }

    fun getNewsItem(url: String, assetType: String): Observable<NewsItem> {
        val mpsServer = appConfig.mpsServer
        val uri: Uri = Uri.parse(url)

        // URLs matching a configured non-story query term or path pattern resolve to no item
        for (term in appConfig.config.nonStoryQueryTerms) {
            if (uri.getQueryParameter(term) != null) {
                return Observable.just(null)
            }
        }
        for (term in appConfig.config.nonStoryPathPatterns) {
            // Kotlin's matches tests the whole path, so a pattern must match all of it and not
            // just a substring.
            if (uri.path.matches(term.toRegex())) {
                return Observable.just(null)
            }
        }
        return appConfig.getGetByUrlEndpoint(appVals.getAppIdentity(), appVals.getAppPlatformIdentity(), mpsServer, assetType, url).flatMap { s ->
            jsonFetcher.fetchJsonObject(s, NewsItemResponse::class.java, true, "getbyurl", true).flatMap { etag ->
                modelStore.storeCompleteNewsItems(etag.result.entries).map {
                    // Confirming here means the etag is recorded only after the entries are
                    // stored; the first entry's id is then used to read the stored item back.
                    etag.confirmEtag()
                    etag.result.entries[0].id
                }
            }.flatMap { itemId -> modelStore.newsItemById(itemId).map { item -> item!! } }
            .doOnError{
                // The error is reported with the requested URL attached and still reaches the
                // subscriber.
                e -> D.I().crashManager.reportNonfatal(e, "ApiManager:getNewsItem:" + url)
            }
            .doOnSubscribe { Log.d("ApiManager", "getNewsItem: $s") }
        }
    }

    fun loadAppConfig(): Observable<JsonFetcher.ResultWithPendingEtag<ApplicationConfiguration.Config>> {
        val endpoint = appConfig.getAppConfigEndpoint(appVals.getAppIdentity(), appVals.getAppPlatformIdentity())
        // Downstream operators on the returned Observable run on the computation scheduler.
        return jsonFetcher.fetchJsonObject(endpoint, ApplicationConfiguration.Config::class.java, false, "appconfig", true)
                .observeOn(Schedulers.computation())
    }

    fun getNewsItemIfNotLocal(url: String?): Observable<NewsItem> {
        // The URL itself serves as the item id for the local lookup, and null or empty input emits
        // null without touching the store.
        return if (url.isNullOrEmpty()) Observable.just(null) else modelStore.newsItemById(url).flatMap {
            if (it != null) Observable.just(it) else getNewsItem(url!!)
        }.cast(NewsItem::class.java)
    }

    fun getContentIfNotLocal(url: String?): Observable<NewsItemContent> {
        return if (url.isNullOrEmpty()) Observable.just(null) else modelStore.getContent(url!!).flatMap {
            // On a miss, getNewsItem fetches and stores the item, and the content is then read
            // from the store again rather than taken from the fetched item.
            if (it != null) Observable.just(it) else getNewsItem(url).flatMap {
                modelStore.getContent(url)
            }
        }.cast(NewsItemContent::class.java)
    }
}
