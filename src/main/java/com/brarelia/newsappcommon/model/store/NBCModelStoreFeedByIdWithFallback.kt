/*
 * Wraps a non-null feed in Observable.just; for a null feed it queries fallbackId through
 * feedById, which yields null when fallbackId is empty.
 */
package com.brarelia.newsappcommon.model.store

import com.brarelia.newsappcommon.model.storables.Feed
import rx.Observable
import rx.functions.Func1

internal class NBCModelStoreFeedByIdWithFallback internal constructor(private val fallbackId: String, private val store: NBCModelStore) : Func1<Feed?, Observable<Feed?>> {
    override fun call(feed: Feed?): Observable<Feed?> {
        return if (feed != null) Observable.just(feed) else store.feedById(fallbackId)
    }
}
