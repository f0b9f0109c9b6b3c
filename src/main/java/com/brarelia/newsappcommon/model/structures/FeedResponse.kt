package com.brarelia.newsappcommon.model.structures

import com.brarelia.newsappcommon.model.storables.Feed

/**
 * Feed config service response: the feeds.
 */
class FeedResponse : Response<Feed>()
