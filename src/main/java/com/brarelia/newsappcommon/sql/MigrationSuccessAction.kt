/*
 * Logs, at debug level, the migrated database's name each time the migration stream emits.
 */
package com.brarelia.newsappcommon.sql

import com.brarelia.newsappcommon.instrumentation.NBCLog

import rx.functions.Action1

internal class MigrationSuccessAction(val dbName: String) : Action1<Unit> {
    override fun call(unit: Unit?) {
        NBCLog.d("Migration", "Successfully migrated ${dbName}");
    }
}
