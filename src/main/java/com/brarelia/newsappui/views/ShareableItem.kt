package com.brarelia.newsappui.views

import com.brarelia.newsappcommon.model.storables.NewsItem

/**
 * What the share popup shares: a subject, the text, an image and what to track it as.
 */
interface ShareableItem {
    val subject: String?
    val body: String
    val imageUrl: String?
    val shareId: String
    val type: NewsItem.Type?
}
