package com.brarelia.newsappcommon.model.storables

import com.brarelia.newsappcommon.model.store.SqlModelStore
import com.brarelia.newsappcommon.model.structures.NewsItemResponse
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The body of a story, stored apart from its NewsItem: its HTML, tags and media.
 */
class NewsItemContent(
        @JsonProperty("id")
        override val id: String,

        @JsonProperty("content")
        val content: String,

        @JsonProperty("tags")
        val tags: List<NewsItem.Tag>?,

        @JsonProperty("mediaList")
        val mediaList: List<NewsItemResponse.Entry>?) : SqlModelStore.StorableModel
