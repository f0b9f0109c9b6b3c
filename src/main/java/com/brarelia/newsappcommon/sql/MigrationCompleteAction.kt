package com.brarelia.newsappcommon.sql

import com.brarelia.newsappcommon.instrumentation.NBCLog
import rx.functions.Action0

/**
 * Runs when the migration check is over, whether or not anything was migrated.
 */
internal class MigrationCompleteAction(val dbName: String) : Action0 {
    override fun call() {
        NBCLog.d("Migration", "Migration check done for ${dbName}")
    }
}
