/*
 * Turns a blocking OkHttp call into an Observable that executes it on the io scheduler, emits the
 * single response, then completes; unsubscribing cancels the call.
 */
package com.brarelia.newsappcommon.rx

import okhttp3.Call
import okhttp3.Response
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers

fun Call.rxexecute(): Observable<Response> =
        Observable.create<Response> {

            it.add(object : Subscription {
                override fun isUnsubscribed(): Boolean = isCanceled

                override fun unsubscribe() = cancel()

            })

            it.onNext(execute())
            it.onCompleted()
        }.subscribeOn(Schedulers.io())
