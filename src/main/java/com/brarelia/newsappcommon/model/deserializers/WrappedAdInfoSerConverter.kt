package com.brarelia.newsappcommon.model.deserializers

import com.brarelia.newsappcommon.model.storables.AdInfo
import com.brarelia.newsappcommon.model.storables.WrappedAdInfo
import com.fasterxml.jackson.databind.util.StdConverter

/**
 * Puts ad info back into its DART wrapper when a feed is written, so it reads back through
 * WrappedAdInfoConverter.
 */
class WrappedAdInfoSerConverter : StdConverter<AdInfo, WrappedAdInfo>() {
    override fun convert(adInfo: AdInfo?): WrappedAdInfo = WrappedAdInfo(WrappedAdInfo.Dart(adInfo))
}
