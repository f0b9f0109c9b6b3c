/*
 * Picks the first of all feeds, ordered numerically by priority and then by feedOrder, so the
 * smallest priority number comes first.
 */
package com.brarelia.newsappcommon.model.store

import com.brarelia.newsappcommon.model.storables.Feed
import rx.functions.Func1

class NBCModelStoreFirstHighestFeedPriority internal constructor(private val store: NBCModelStore) : Func1<Unit, Feed?> {
    override fun call(unit: Unit): Feed? = store.feedModel.first(orderBy = store.priorityFeedOrder)
}
