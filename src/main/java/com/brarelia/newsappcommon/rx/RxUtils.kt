package com.brarelia.newsappcommon.rx

import com.brarelia.newsappcommon.instrumentation.NBCLog
import rx.Completable
import rx.Observable
import rx.functions.Action0
import rx.schedulers.Schedulers

/**
 * Performs this [Observable]'s timing.
 * @param tag Log tag of this is to use.
 * @param message The name of the [Observable] to decipher which is the chain being timed in the log.
 * @param enabled The log statements enablement flag.
 * @return This [Observable], with the time logging.
 */
fun<T> Observable<T>.time(tag: String, message: String, enabled: Boolean = true): Observable<T> =
        if (enabled) compose(timer(tag, message)) else this

/**
 * Creates a simple [Observable] that basically makes it easy to create an [Observable] that
 * evaluates only once when subscribed too.
 * @param action The simple action to be performed when this [Observable] is subscribed to.
 * @return an [Observable] that can contain the caller's result.
 */
fun<T> observable(action: () -> T) =
        Observable.create<T> {
            // Runs action again for each subscription, so every subscriber gets a fresh
            // evaluation.
            it.onNext(action())
            it.onCompleted()
        }

/**
 * A convenience method that guarantees async IO or other similar task, with error reporting.
 * @param context The context for error reporting. This should only ever be a simple file name and
 *      function name for these circumstances.
 * @param task The task to execute.
 */
fun simpleBackgroundIoTask(context: String, task: Action0) {
    // Fire-and-forget: this returns right away, and the task runs later on the io scheduler. A
    // task that throws reaches the error reporting subscriber.
    Completable.fromAction { task.call() }
            .subscribeOn(Schedulers.io())
            .subscribe(ReportErrorCompletableSubscriber(context))
}

/**
 * A transformer that performs timing an event. This allows the name portion of a given event to
 * be more descriptive. The tag portion is how to define "group" of events.
 * @param tag The log tag.
 * @param name Name of the event.
 * @return The transformed [Observable].
 */
fun<T> timer(tag: String, name: String): Observable.Transformer<T, T> = Observable.Transformer<T, T> { o: Observable<T> ->
    var start = .0
    // One start value is shared by all subscriptions to the transformed Observable, so each new
    // subscription overwrites it.
    o.doOnSubscribe {
                // Converts nanoseconds to milliseconds, for example 2,500,000,000 ns becomes
                // 2500.0 ms.
                start = System.nanoTime() / 1e6
            }.doOnTerminate {
                // doOnTerminate fires on both completion and error. An elapsed time of 12.3456 is
                // formatted as "12.35ms".
                val time = String.format("%.2fms", System.nanoTime() / 1e6 - start)
                NBCLog.d(tag, "Timer $name: ${time}ms")
            }
}
