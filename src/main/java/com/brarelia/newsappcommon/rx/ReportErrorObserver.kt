/*
 * Observer that passes each emitted item to a callback, reports an error as nonfatal with the
 * given context, and ignores completion.
 */
package com.brarelia.newsappcommon.rx

import com.brarelia.newsappcommon.injection.D
import rx.Observer

open class ReportErrorObserver<T>(private val errorContext: String, private val action: (T) -> Unit) : Observer<T> {

    constructor(context: String) : this(context, {})

    override fun onNext(t: T) = action(t)

    override fun onError(e: Throwable) = D.I().crashManager.reportNonfatal(e, errorContext)

    override fun onCompleted() { /* ignore */ }
}
