/*
 * Turns a feed list into an observable that emits each feed in order, for the flatMap in
 * groupCollections.
 */
package com.brarelia.newsappcommon.model.store

import com.brarelia.newsappcommon.model.storables.Feed
import rx.Observable
import rx.functions.Func1

internal object NBCModelStoreEachFeed : Func1<List<Feed>, Observable<Feed>> {
    override fun call(feeds: List<Feed>): Observable<Feed> = Observable.from(feeds)
}
