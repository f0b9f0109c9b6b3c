package com.brarelia.newsappcommon.model.deserializers

import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.databind.util.Converter
import com.brarelia.newsappcommon.model.storables.AdInfo
import com.brarelia.newsappcommon.model.storables.WrappedAdInfo

/**
 * The DART json has a wrapper around the json of interest in this app. This can collapse that
 * wrapping out during deserialization.
 *
 * Original JSON for reference:
 *
 * {
 *     "dart": {
 *           "params": ...
 *     }
 * }
 */
class WrappedAdInfoConverter : Converter<WrappedAdInfo, AdInfo> {

    /**
     * A null wrapper, or a missing dart or params, converts to null.
     */
    override fun convert(dartWrapper: WrappedAdInfo?): AdInfo? {
        return dartWrapper?.dart?.params
    }

    /**
     * Together with getInputType, this tells Jackson to read the JSON as WrappedAdInfo and expose
     * the result as AdInfo.
     */
    override fun getOutputType(typeFactory: TypeFactory): JavaType {
        return typeFactory.constructType(AdInfo::class.java)
    }

    override fun getInputType(typeFactory: TypeFactory): JavaType {
        return typeFactory.constructType(WrappedAdInfo::class.java)
    }
}
