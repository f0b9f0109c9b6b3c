/*
 * Picks the first feed whose bannerKey equals sitePath, taking feeds in numeric feedOrder; the
 * result is null when none match.
 */
package com.brarelia.newsappcommon.model.store

import com.brarelia.newsappcommon.model.storables.Feed
import rx.functions.Func1

class NBCModelStoreFirstFeedByBannerKey internal constructor(private val sitePath: String, private val store: NBCModelStore) : Func1<Unit, Feed?> {
    override fun call(unit: Unit): Feed? = store.feedModel.first("bannerKey=?", listOf(sitePath), store.feedOrder)
}
