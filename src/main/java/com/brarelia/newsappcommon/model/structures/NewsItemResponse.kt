/*
 * Models a news service response whose entries are NewsItem subclasses that Jackson fills from
 * JSON properties. Each Entry derives its outbound link, storyline, vertical and section label
 * from its tags during construction. That step reads the app config's exclusion list and a
 * string-array resource of tag schemata, so the AppModule must be available whenever an entry is
 * built.
 */
package com.brarelia.newsappcommon.model.structures

import com.fasterxml.jackson.annotation.JsonProperty
import com.brarelia.newsappcommon.R
import com.brarelia.newsappcommon.injection.AppModule
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.model.storables.NewsItem

/**
 * News item service response.
 */
class NewsItemResponse : Response<NewsItemResponse.Entry>() {
    val playListId: String? = null

    class Entry(@JsonProperty("id") id: String?,
                @param:JsonProperty("tags") val tags: List<NewsItem.Tag>? = null,
                @param:JsonProperty("section") override val section: String? = null,
                @param:JsonProperty("subSection") override val subSection: String? = null,
                @JsonProperty("type") type: String? = "") : NewsItem(id) {
        /**
         * A null JSON type becomes an empty string, so typeRaw is never null.
         */
        @field:JsonProperty("type") override val typeRaw: String = type ?: ""
        /** Actually just a URL, may not be a NBC news domain. */
        override var actualUrl: String? = null

        override var linkOut: String? = null

        override val storyline: String?
        override val vertical: String?
        override val sectionLabel: String?

        val mediaList: List<Entry> = emptyList()
        val content: String = ""

        init {
            if (tags != null) {
                val module: AppModule = D.I()
                val excludeAsExternalLinkList = module.appConfig.config.excludeAsExternalLinkList
                val externalUrl = tags.firstOrNull { it.id == "External" }?.label
                // actualUrl always keeps the External tag's label, while linkOut keeps it only
                // when it contains none of the excluded substrings; a null URL matches nothing.
                actualUrl = externalUrl

                // Check if its external
                linkOut = if (excludeAsExternalLinkList.any { excludeItem -> externalUrl?.contains(excludeItem) ?: false }) {
                    null
                } else {
                    externalUrl
                }

                storyline = tags.firstOrNull { it.schema == "Storyline" }?.id
                vertical = tags.firstOrNull { it.schema == "PrimaryVertical" }?.label

                // First non-blank label among the configured schemata, else subSection, else section
                val schemaLabel = module.resources.getStringArray(R.array.sectionlabel_tag_schemata)
                        ?.asSequence()
                        ?.map { schemaName -> tags.firstOrNull { it.schema == schemaName }?.label }
                        ?.firstOrNull { !it.isNullOrBlank() }
                // For example, with no matching schema label, a blank subSection and section
                // "World", the label is "World".
                sectionLabel = if (schemaLabel.isNullOrBlank()) {
                    if (subSection.isNullOrBlank()) section else subSection
                } else {
                    schemaLabel
                }
            } else {
                // Without tags actualUrl stays null, and unlike the tagged branch a blank but
                // non-null subSection is still chosen as the label.
                linkOut = null
                storyline = null
                vertical = null
                sectionLabel = subSection ?: section
            }
        }

        /**
         * The no-argument constructor uses the id "unset" and the defaults for every other field.
         */
        constructor() : this("unset")
    }
}
