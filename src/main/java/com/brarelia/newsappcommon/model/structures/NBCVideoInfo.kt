/*
 * Bundles a video news item with an optional playlist id, name, group and position; initiate and
 * resumed are mutable and start as null and false.
 */
package com.brarelia.newsappcommon.model.structures

import com.brarelia.newsappcommon.analyticssupport.VideoInitiate
import com.brarelia.newsappcommon.model.storables.NewsItem

class NBCVideoInfo(val videoItem: NewsItem,
                   val playlistAnalyticsId: String?,
                   val playlistName: String?,
                   val playlistGroup: String?,
                   val playlistPosition: Int? = null,
                   var initiate: VideoInitiate? = null,
                   var resumed: Boolean = false)
