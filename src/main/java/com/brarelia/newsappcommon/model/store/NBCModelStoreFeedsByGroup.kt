/*
 * Queries the feeds in the given group, sorted numerically by feedOrder; group is backquoted
 * because it is an SQL keyword.
 */
package com.brarelia.newsappcommon.model.store

import com.brarelia.newsappcommon.model.storables.Feed
import rx.functions.Func1

class NBCModelStoreFeedsByGroup internal constructor(private val group: String, private val store: NBCModelStore) : Func1<Unit, List<Feed>> {
    override fun call(unit: Unit): List<Feed> = store.feedModel.query("`group`=?", listOf(group), store.feedOrder)
}
