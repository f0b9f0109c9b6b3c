/*
 * Logs, at debug level, the error passed in when the migration stream fails.
 */
package com.brarelia.newsappcommon.sql

import com.brarelia.newsappcommon.instrumentation.NBCLog

import rx.functions.Action1

internal object MigrationFailureAction : Action1<Throwable> {
    override fun call(e: Throwable?) {
        NBCLog.d("Migration", "Failed to migrate: ", e);
    }
}
