/*
 * Lists the distinct feed group names in order of first appearance by feedOrder; a feed with a
 * null group adds an empty string.
 */
package com.brarelia.newsappcommon.model.store

import rx.functions.Func1

class NBCModelStoreGetGroupNames internal constructor(private val store: NBCModelStore) : Func1<Unit, List<String>> {
    override fun call(unit: Unit): List<String> = store.feedModel.query(null, orderBy = store.feedOrder)
            .map { it.group ?: ""}
            .distinct()
}
