/*
 * Copies saved and history rows from an older SQLite database file into the model store, then
 * deletes that file. migrate does its work off the caller's thread. It removes any leftover
 * Today.db file and opens the named database. Two table readers then read through queryIfTable, so
 * an absent table counts as empty, and pass mapped items to Model.store. Results surface only
 * through the logging actions.
 */
package com.brarelia.newsappcommon.sql

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.storables.HistoryItem
import com.brarelia.newsappcommon.model.storables.SavedItem
import com.brarelia.newsappcommon.model.store.Model
import com.brarelia.newsappcommon.model.store.SqlModelStore

import java.util.Date

import rx.Observable
import rx.schedulers.Schedulers

class MigrationUtils(private val modelStore: SqlModelStore) {

    // A missing table yields an empty cursor instead of an error
    private fun queryIfTable(database: SQLiteDatabase, table: String, columns: Array<String>): Cursor {
        try {
            return database.query(table, columns, null, null, null, null, null, null)
        } catch (e: SQLiteException) {
            // Any other SQL error is rethrown and ends the migration.
            if (e.message!!.contains("no such table")) {
                NBCLog.i("Migration", "Not migrating missing table " + e.message)
                return MatrixCursor(columns, 0)
            } else {
                throw e
            }
        }
    }

    private fun migrateFavorites(model: Model<SavedItem>, database: SQLiteDatabase): List<Long> {
        // Of these columns, only index 1, OriginalId, is read below.
        val cursor = queryIfTable(database, "Favourites", arrayOf("EntityId", "OriginalId"))
        try {
            val iterableCursor = IterableCursor(cursor)
            NBCLog.d("DBHelper", "Migrate ${iterableCursor.count} external notifications")
            // Each row becomes a SavedItem stamped with the current time; migrate ignores the
            // returned list.
            return model.store(iterableCursor.map { SavedItem(it.getString(1), Date()) })
        } finally {
            // Closing in finally releases the cursor even if mapping or storing throws.
            cursor.close()
        }
    }

    private fun migrateHistory(model: Model<HistoryItem>, database: SQLiteDatabase): List<Long> {
        val cursor = queryIfTable(database, "History", arrayOf("EntityId", "ObservedState", "OriginalId"))
        try {
            val iterableCursor = IterableCursor(cursor)
            NBCLog.d("DBHelper", "Migrate ${iterableCursor.count} external notifications")
            // Index 2 is OriginalId and index 1 is ObservedState; multiplying as a Long avoids Int
            // overflow, e.g. 1500000000 becomes 1500000000000.
            return model.store(iterableCursor.map {
                // ObservedState holds seconds; Date expects milliseconds
                HistoryItem(
                        it.getString(2),
                        Date(1000 * it.getInt(1).toLong())
                )
            })
        } finally {
            cursor.close()
        }
    }

    /**
     * Returns at once; the body runs on Schedulers.io() when subscribed.
     */
    fun migrate(context: Context, dbName: String) {
        Observable.create<Unit> { subscriber ->
            context.getDatabasePath("Today.db").let {
                // Today.db is deleted if present, whatever dbName is.
                if (it.exists()) it.delete()
            }

            context.getDatabasePath(dbName).let {
                NBCLog.d("Migration", "CHECKING TO MIGRATION ${dbName} -- ${it}")
                // Without the file nothing is migrated or emitted, and only completion follows.
                if (it.exists()) {
                    NBCLog.d("Migration", "MIGRATING ${dbName}")
                    // Closed once both tables are read, or on failure, before the file is deleted.
                    SQLiteDatabase.openDatabase(it.path, null, SQLiteDatabase.OPEN_READWRITE).use { database ->
                        migrateFavorites(Model(modelStore, SavedItem::class.java), database)
                        migrateHistory(Model(modelStore, HistoryItem::class.java), database)
                    }
                    // Reached only after both tables are stored; an earlier throw leaves the file
                    // in place.
                    it.delete()
                    // Emits once, which triggers the success log.
                    subscriber.onNext(Unit);
                }
            }
            // Reached whether or not the named file existed.
            subscriber.onCompleted()
        }
                .subscribeOn(Schedulers.io())
                .subscribe(MigrationSuccessAction(dbName), MigrationFailureAction, MigrationCompleteAction(dbName));
    }
}
