/*
 * Base service that loads a news item from the start intent's "url" extra and hands it to a
 * subclass hook. onStartCommand asks the API manager for the item and turns load errors into null.
 * It stores the result in item and calls processNewsItem only when the item is not null. The
 * service stops itself once the load completes, or at once when no url is given.
 */
package com.brarelia.newsappcommon.push

import android.app.Service
import android.content.Intent
import android.os.Bundle
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.rx.LogAndReturnNull

abstract class BaseNotificationLoaderService : Service() {
    private val apiManager = D.I().apiManager
    protected var item: NewsItem? = null

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val bundle = intent.extras
        val url = bundle?.getString("url")

        NBCLog.d("NEWS_PUSH", "Start notification loader service: " + url)

        if (url != null) {
            apiManager.getNewsItemIfNotLocal(url)
                .onErrorReturn(LogAndReturnNull<NewsItem>("NotificationLoader:onStart"))
                .doOnCompleted { stopSelf() }
                .subscribe { newsItem: NewsItem? ->
                    item = newsItem
                    if (newsItem != null) {
                        processNewsItem(bundle, newsItem)
                    }
                }
        } else {
            // Nothing to load, so nothing would stop the service later.
            stopSelf()
        }

        // 2 is Service.START_NOT_STICKY, so the system does not restart the service after killing
        // it.
        return 2
    }

    /**
     * Gets the original extras; item is already set when this runs.
     */
    protected abstract fun processNewsItem(bundle: Bundle?, item: NewsItem)
}
