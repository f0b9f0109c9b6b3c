/*
 * Sends non-fatal errors to Crashlytics, but drops any error whose exact class is in a fixed set
 * of network, interruption and JSON-fetch exceptions. Before sending, it saves the caller's
 * context string as a Crashlytics key. It also reshapes the cause chain when the error's direct
 * cause is an Rx OnNextValue. register sets a fixed GIT_SHA string key once.
 */
package com.brarelia.newsappcommon.instrumentation

import com.crashlytics.android.Crashlytics
import com.brarelia.newsappcommon.model.api.JsonFetcher
import rx.exceptions.OnErrorThrowable
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class CrashlyticsCrashManager : CrashManager {

    /**
     * Matching uses the exact runtime class, so subclasses of these types are still reported, as
     * are listed errors wrapped in another exception.
     */
    private val ignoreErrorClasses: Set<Class<*>> = setOf(
        IgnoredException::class.java,
        InterruptedException::class.java,
        UnknownHostException::class.java,
        SocketTimeoutException::class.java,
        ConnectException::class.java,
        SocketException::class.java,
        ProtocolException::class.java,
        JsonFetcher.ApiJsonParseException::class.java,
        JsonFetcher.EmptyResponseException::class.java,
        JsonFetcher.HttpNotOkException::class.java,
        JsonFetcher.NoNewDataException::class.java
    )

    override fun register() {
        set("GIT_SHA", "a064d40")
    }

    // When the direct cause is an Rx OnNextValue, chains a throwable carrying the reported stack trace onto it
    private fun transformException(throwable: Throwable): Throwable {
        var exceptionToTransform: Throwable? = throwable
        // The loop runs at most once: if the first check fails, exceptionToTransform becomes
        // throwable.cause, which makes the condition false.
        while (exceptionToTransform != null && throwable.cause != exceptionToTransform) {
            if (throwable.cause is OnErrorThrowable.OnNextValue) {
                // initCause throws if the cause is already set; the caller's try catches this, and
                // the untouched error is then reported.
                throwable.cause!!.initCause(RootCauseTraceThrowable(exceptionToTransform))
                break
            }

            exceptionToTransform = throwable.cause
        }

        return throwable
    }


    operator fun set(key: String, value: String) {
        Crashlytics.setString(key, value)
    }

    override operator fun set(key : String, value : Int) {
        Crashlytics.setInt(key, value)
    }
    override fun reportNonfatal(t: Throwable, context: String) {
        reportNonfatal(t, context, true)
    }

    /**
     * The public overload always passes true, so every report is also printed locally, including
     * ignored ones.
     */
    private fun reportNonfatal(error: Throwable, context: String, logToConsole: Boolean) {
        var throwable = error
        if (logToConsole) {
            NBCLog.d("CrashManager", "Logging non-fatal: " + throwable.message)
            throwable.printStackTrace()
        }
        if (throwable.javaClass in ignoreErrorClasses) {
            NBCLog.d("CrashManager", "Not reporting error because it's in the ignore list")
        } else {
            // This is one shared key that each report overwrites.
            this["context"] = context
            try {
                throwable = transformException(throwable)
            } catch (e: Exception) {
                NBCLog.d("CrashManager", "Crashed on transform", e)
            }

            Crashlytics.logException(throwable)
        }
    }

    /**
     * Copies the reported error's stack trace, so the Rx value in the chain points back to where
     * the error was raised.
     */
    private class RootCauseTraceThrowable(rootCause: Throwable) : Throwable("Root-cauase stacktrace") {
        init {
            stackTrace = rootCause.stackTrace
        }
    }
}
