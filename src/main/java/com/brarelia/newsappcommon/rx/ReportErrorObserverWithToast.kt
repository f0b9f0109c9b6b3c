/*
 * Extends the error-reporting observer so an error is also shown as a short toast with the given
 * string resource, while items and completion are ignored.
 */
package com.brarelia.newsappcommon.rx

import android.content.Context
import android.widget.Toast

open class ReportErrorObserverWithToast<T>(context: String, private val toastContext: Context, private val messageResId: Int) : ReportErrorObserver<T>(context) {

    override fun onError(e: Throwable) {
        super.onError(e)
        Toast.makeText(toastContext, messageResId, Toast.LENGTH_SHORT).show()
    }

    override fun onCompleted() {
        // no-op, but needs to exist
    }

    override fun onNext(t: T) {
        // no-op, but needs to exist
    }
}
