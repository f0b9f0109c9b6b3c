/*
 * On database corruption, clears stored etags and reports a nonfatal error, then hands off to
 * Android's default handler, which deletes the corrupt database files.
 */
package com.brarelia.newsappcommon.model.store

import android.database.DatabaseErrorHandler
import android.database.DefaultDatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import com.brarelia.newsappcommon.injection.D

  class NBCDatabaseErrorHandler(): DatabaseErrorHandler {
    private val defaultHandler = DefaultDatabaseErrorHandler()
    override fun onCorruption(dbObj: SQLiteDatabase) {
      D.I().etagStore.clearEtags()
      D.I().crashManager.reportNonfatal(RuntimeException("Recovering from corrupt database"),
        "DatabaseErrorHandler:onCorrupt")
      defaultHandler.onCorruption(dbObj)
    }
  }
