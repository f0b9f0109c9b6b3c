package com.brarelia.newsappcommon.model.deserializers

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.brarelia.newsappcommon.model.storables.AdInfo

class AdSizeDeserializer : JsonDeserializer<AdInfo.AdSize>() {
    override fun deserialize(jp: JsonParser, context: DeserializationContext?): AdInfo.AdSize? {
        when (jp.currentToken) {
            JsonToken.START_ARRAY -> {
                // nextIntValue returns 0 when the next token is not an int, so a width or height
                // that is not an int, or missing, becomes 0.
                val width = jp.nextIntValue(0)
                val height = if (jp.currentToken == JsonToken.END_ARRAY) 0 else jp.nextIntValue(0)
                // Skips any further elements so the parser ends on END_ARRAY, as Jackson expects
                // after a value; a short array already ends there.
                while (jp.currentToken != JsonToken.END_ARRAY && jp.nextToken() != JsonToken.END_ARRAY) {}
                return AdInfo.AdSize(width, height)
            }
            else -> return null
        }
    }
}
