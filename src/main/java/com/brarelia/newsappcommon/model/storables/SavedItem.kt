package com.brarelia.newsappcommon.model.storables

import com.fasterxml.jackson.annotation.JsonProperty
import com.brarelia.newsappcommon.model.store.SqlModelStore
import java.util.Date

class SavedItem(
        /** the item ID saved by the user */
        @JsonProperty("id")
        override val id:String,

        /** when the item was saved */
        @JsonProperty("saveDate")
        val saveDate: Date?) : SqlModelStore.StorableModel {

    companion object {
        /**
         * Keys come from the property name, so renaming saveDate renames the key; it is the only
         * indexed field.
         */
        val indices = mapOf(SavedItem::saveDate.name to SavedItem::saveDate)
    }
}
