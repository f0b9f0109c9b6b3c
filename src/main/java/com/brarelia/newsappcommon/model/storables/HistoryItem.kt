package com.brarelia.newsappcommon.model.storables

import com.fasterxml.jackson.annotation.JsonProperty
import com.brarelia.newsappcommon.model.store.SqlModelStore
import java.util.Date

/**
 * Represents an entry in the history for the user
 */
class HistoryItem(
        /** the item ID opened for the history */
        @JsonProperty("id")
        override val id:String,

        /** when the item was read */
        @JsonProperty("readDate")
        val readDate: Date?) : SqlModelStore.StorableModel {
    companion object {
        /**
         * Keys come from the property name, so renaming readDate renames the key; readDate is the
         * only indexed field.
         */
        val indices = mapOf(HistoryItem::readDate.name to HistoryItem::readDate)
    }
}
