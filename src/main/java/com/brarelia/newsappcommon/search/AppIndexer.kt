/*
 * Reports article views and video watches to the Google app indexing API through one client, which
 * is connected on resume and disconnected on pause. Only one article view is tracked at a time:
 * starting a new one ends the previous one, and pausing ends it too. Video watches are not
 * tracked, so callers must pair each start with its end themselves. Every indexing call and
 * lifecycle step logs its errors rather than throwing them.
 */
package com.brarelia.newsappcommon.search

import android.content.Context
import android.net.Uri
import com.google.android.gms.appindexing.Action
import com.google.android.gms.appindexing.AppIndex
import com.google.android.gms.common.api.GoogleApiClient
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.storables.NewsItem

class AppIndexer(context: Context) {
    companion object {
        private const val LOG_TAG = "APP_INDEX"
    }

    /**
     * Article whose view action was started and not yet ended; null when no view is open.
     */
    private var lastStartedNewsItem: NewsItem? = null

    private val applicationContext = context.applicationContext

    private val indexingClient = GoogleApiClient.Builder(applicationContext)
                                     .addApi(AppIndex.API)
                                     .build()

    fun onResume() {
        try {
            indexingClient.connect()
        } catch(e: Throwable) {
            NBCLog.w(LOG_TAG, "Failed to resume app indexer", e)
        }
    }

    fun onPause() {
        try {
            // The view is ended before disconnecting so that its end action can still be sent
            // through the client.
            endLastArticleView()
            indexingClient.disconnect()
        } catch(e: Throwable) {
            NBCLog.w(LOG_TAG, "Failed to pause app indexer", e)
        }
    }

    fun startArticleView(articleNewsItem: NewsItem) {
        lastStartedNewsItem?.let {
            // The same id means this view is already open, so no second start action is sent.
            if (it.id == articleNewsItem.id) {
                NBCLog.i(LOG_TAG, "attempted to start the same article view")
                return
            }

            endLastArticleView()
        }

        indexAction(
                newsItem = articleNewsItem,
                action = "http://schema.org/ViewAction",
                start = true)

        lastStartedNewsItem = articleNewsItem
    }

    private fun endLastArticleView() {
        lastStartedNewsItem?.let {
            indexAction(
                    newsItem = it,
                    action = "http://schema.org/ViewAction",
                    start = false)

            lastStartedNewsItem = null
        }
    }

    fun startVideoWatch(videoNewsItem: NewsItem) {
        indexAction(
                newsItem = videoNewsItem,
                action = "http://schema.org/WatchAction",
                start = true)
    }

    fun endVideoWatch(videoNewsItem: NewsItem) {
        indexAction(
                newsItem = videoNewsItem,
                action = "http://schema.org/WatchAction",
                start = false)
    }

    private fun indexAction(newsItem: NewsItem, action: String, start: Boolean) {
        try {
            // Connects lazily when the client is neither connected nor connecting, so an action
            // sent before onResume or after onPause still starts a connection.
            if (!(indexingClient.isConnected || indexingClient.isConnecting)) {
                indexingClient.connect()
            }

            val title = newsItem.title
            val url = newsItem.url
            val appIndexUri = newsItem.getAppIndexUri(applicationContext)

            val appIndexAction = Action.newAction(action, title, Uri.parse(url), appIndexUri)
            if (start) {
                AppIndex.AppIndexApi.start(indexingClient, appIndexAction)
            } else {
                AppIndex.AppIndexApi.end(indexingClient, appIndexAction)
            }

            NBCLog.i(LOG_TAG, "App Indexing ${if (start) "start" else "end"} action sent: $action, $title, $url, $appIndexUri")
        } catch(e: Throwable) {
            NBCLog.w(LOG_TAG, "Failed to index article", e)
        }
    }

}
