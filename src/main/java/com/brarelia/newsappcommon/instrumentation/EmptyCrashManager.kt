/*
 * A CrashManager whose every method does nothing, so nothing is logged or recorded.
 */
package com.brarelia.newsappcommon.instrumentation

class EmptyCrashManager : CrashManager {
    override fun register() {

    }

    override fun reportNonfatal(t: Throwable, context: String) {

    }

    override fun set(key: String, value: Int) {

    }
}
