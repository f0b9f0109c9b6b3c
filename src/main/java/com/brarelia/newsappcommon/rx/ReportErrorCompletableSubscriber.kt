/*
 * Completable subscriber that runs an optional completion callback on success and reports any
 * error as nonfatal to the crash manager, tagged with the given context.
 */
package com.brarelia.newsappcommon.rx

import com.brarelia.newsappcommon.injection.D
import rx.CompletableSubscriber
import rx.Subscription

class ReportErrorCompletableSubscriber(private val errorContext: String, private val completeAction: () -> Unit = {}) : CompletableSubscriber {

    override fun onCompleted() = completeAction()

    override fun onError(throwable: Throwable) = D.I().crashManager.reportNonfatal(throwable, errorContext)

    override fun onSubscribe(subscription: Subscription) {
        // ignore this - waiting for completed or error
    }

}
