package com.brarelia.newsappui.receivers

import android.os.Bundle
import android.os.IBinder
import android.content.Intent
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.push.BaseNotificationLoaderService

/**
 * Loads the story a push names while its notification is up, so that opening it shows the story
 * from the store.
 */
class MobileNotificationLoaderService : BaseNotificationLoaderService() {

    override fun processNewsItem(bundle: Bundle?, item: NewsItem) {
        NBCLog.i("NEWS_PUSH", "Notification story loaded: " + item.id)
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
