package com.brarelia.newsappcommon.instrumentation

/**
 * Reports non-fatal errors and keys to the crash reporter.
 */
interface CrashManager {
    fun register()

    fun reportNonfatal(t: Throwable, context: String)

    operator fun set(key: String, value: Int)
}
