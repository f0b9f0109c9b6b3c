package com.brarelia.newsappcommon.model.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.CrashManager

/**
 * Migration Process:
 *
 * 1 - Delete legacy tables for version 2 and beyond
 * 2 - Delete legacy tables for version 3 and beyond
 *      Note: HistoryItem and SavedItem are renamed instead of dropped.
 *
 */
class NBCSQLiteOpenHelper constructor(
    context: Context,
    private val crashManager: CrashManager,
    dbName: String = DATABASE_NAME
) : SQLiteOpenHelper(context, dbName, null, DATABASE_VERSION, NBCDatabaseErrorHandler()) {

    /**
     * No tables are created here; this helper only drops or renames tables on upgrade and
     * downgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The version checks add up, so a database at version 1 runs every block below in order.
        if (oldVersion < 2) {
            db.execSQL("DROP TABLE IF EXISTS Feed;")
        }
        if (oldVersion < 3) {
            // If any legacy feed caches are hanging around, remove it.
            db.execSQL("DROP TABLE IF EXISTS Feed;")

            // Remove all legacy tables.
            // Tables affected are Feed, NewsItem, NewsItemContent, PlaylistItem, MedialistItem, and NotificationItem.
            db.execSQL("DROP TABLE IF EXISTS NewsItem;")
            db.execSQL("DROP TABLE IF EXISTS NewsItemContent;")
            db.execSQL("DROP TABLE IF EXISTS PlaylistItem;")
            db.execSQL("DROP TABLE IF EXISTS MedialistItem;")
            db.execSQL("DROP TABLE IF EXISTS NotificationItem;")

            // If HistoryItem is missing, the SavedItem rename is skipped too; the error is
            // reported and the upgrade still finishes.
            try {
                db.execSQL("ALTER TABLE HistoryItem RENAME TO HistoryItem_migrateData")
                db.execSQL("ALTER TABLE SavedItem RENAME TO SavedItem_migrateData")
            } catch (ex: Exception) {
                crashManager.reportNonfatal(ex, "NBCSQLiteOpenHelper:onUpgrade")
            }
        }

        // Migration 10->11
        if (oldVersion < 11) {
            db.execSQL("DROP TABLE IF EXISTS MedialistItem;")
            // Stored etags are cleared along with the dropped table, so no old etag outlives the
            // rows it belonged to.
            D.I().etagStore.clearEtags()
        }
    }

    /**
     * Overriding this stops the default behaviour of throwing on a version downgrade.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (newVersion < 2) {
            db.execSQL("DROP TABLE IF EXISTS Feed;")
        }
    }

    companion object {

        /**
         * Raising this makes onUpgrade run with the old version on the next open.
         */
        private const val DATABASE_VERSION = 11
        private const val DATABASE_NAME = "NeoModel.db"
    }

}
