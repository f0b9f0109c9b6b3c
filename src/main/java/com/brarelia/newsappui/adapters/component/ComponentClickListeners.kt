package com.brarelia.newsappui.adapters.component

import android.net.Uri
import android.view.View
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappui.utils.ActivityStarter
import com.brarelia.newsappui.utils.ShareUtils
import com.brarelia.newsappui.views.ShareableNewsItem

/**
 * A click that opens the share popup for the item.
 */
fun shareClickListener(newsItem: NewsItem): (View) -> Unit = {
    D.I().eventBus.post(ShareUtils.ShareNewsItemEvent(ShareableNewsItem(newsItem)))
}

/**
 * A click that opens the entry's YouTube video in the browser.
 */
fun youtubeClickListener(entry: NewsItem): (View) -> Unit = {
    D.I().eventBus.post(ActivityStarter.StartBrowserEvent(
            Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(entry.properties?.id))))
}
