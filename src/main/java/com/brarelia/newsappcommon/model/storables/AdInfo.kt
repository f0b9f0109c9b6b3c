/*
 * Holds ad configuration that Jackson reads: a live and a test ad unit id, plus a map of named ad
 * units, each with its own size list and targeting map. Lookups by key that is not in the map
 * return an empty list or map instead of null.
 */
package com.brarelia.newsappcommon.model.storables

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.brarelia.newsappcommon.model.deserializers.AdSizeDeserializer
import com.brarelia.newsappcommon.model.deserializers.AdSizeSerializer

open class AdInfo {

    // SELF ==========
    @JsonProperty("gpt_adid")
    private val adUnitId = ""
    @JsonProperty("gpt_adid_test")
    private val adUnitIdTest = ""
    val adunits = emptyMap<String, AdUnit>()

    // PUBLIC ========
    fun getAdUnitId(isTest: Boolean): String {
        // The flag picks which of the two ids is returned, e.g. true returns the gpt_adid_test
        // value.
        return if (isTest) {
            adUnitIdTest
        } else {
            adUnitId
        }
    }

    fun getAdUnitSizes(adUnitKey: String): List<AdSize> {
        return adunits[adUnitKey]?.sizes ?: emptyList()
    }

    fun getTargetingMap(adUnitKey: String): Map<String, Any> {
        return adunits[adUnitKey]?.targeting ?: emptyMap()
    }

    // NESTED ========
    class AdUnit {
        /**
         * These converters apply to each AdSize element of the list, not to the list as a whole.
         */
        @field:JsonSerialize(contentUsing = AdSizeSerializer::class)
        @field:JsonDeserialize(contentUsing = AdSizeDeserializer::class)
        var sizes: List<AdSize> = emptyList()
        var targeting: Map<String, Any> = emptyMap()
    }

    data class AdSize(
        val width: Int,
        val height: Int
    )
}
