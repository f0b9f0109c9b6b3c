package com.brarelia.newsappcommon.model.deserializers

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.model.structures.NewsItemResponse

/**
 * Wraps the default bean deserializer so that one malformed entry does not fail the whole
 * response.
 */
class EntryDeserializer(private val defaultDeserializer:JsonDeserializer<*>) : StdDeserializer<NewsItemResponse.Entry>(NewsItemResponse.Entry::class.java), ResolvableDeserializer {

    private val crashManager = D.I().crashManager
    /**
     * Must be forwarded so the wrapped deserializer resolves its property deserializers before
     * first use.
     */
    override fun resolve(context: DeserializationContext?) {
        (defaultDeserializer as ResolvableDeserializer).resolve(context)
    }

    override fun deserialize(parser: JsonParser?, context: DeserializationContext?): NewsItemResponse.Entry {
        var entry= NewsItemResponse.Entry()
        // The context around the entry's object: the parser is back in it once the object ends.
        val outside = parser?.parsingContext?.parent
        // On any failure the error is reported as nonfatal, the rest of the entry's object is
        // skipped, and an empty Entry is returned instead of throwing.
        try {
            entry = defaultDeserializer.deserialize(parser, context)  as NewsItemResponse.Entry
        }catch(ex:Exception){
            crashManager.reportNonfatal(ex, "EntryDeserializer")
            while (parser != null && parser.parsingContext !== outside && parser.nextToken() != null) {}
        }
        return entry
    }
}
