/*
 * Writes an ad size as a two-number JSON array, width first: a 320 by 50 size becomes [320,50].
 * The order must stay width, height to match the form that is read back.
 */
package com.brarelia.newsappcommon.model.deserializers

import com.brarelia.newsappcommon.model.storables.AdInfo
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

/**
 * Writes an ad size as [width, height], the form AdSizeDeserializer reads.
 */
class AdSizeSerializer : JsonSerializer<AdInfo.AdSize>() {
    override fun serialize(value: AdInfo.AdSize, gen: JsonGenerator, serializers: SerializerProvider?) {
        gen.writeStartArray()
        gen.writeNumber(value.width)
        gen.writeNumber(value.height)
        gen.writeEndArray()
    }
}
