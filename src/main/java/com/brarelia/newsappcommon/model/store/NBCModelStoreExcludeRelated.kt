/*
 * Returns the feed list unchanged unless excludeRelated is set; if it is, it drops the feed that
 * the first multifeed parent names as related.
 */
package com.brarelia.newsappcommon.model.store

import com.brarelia.newsappcommon.model.storables.Feed
import rx.functions.Func1

internal class NBCModelStoreExcludeRelated internal constructor(private val excludeRelated: Boolean, private val store: NBCModelStore) : Func1<List<Feed>, List<Feed>> {
    override fun call(it: List<Feed>) =
        if (excludeRelated)
            store.filterOutRelated(it)
        else it
}
