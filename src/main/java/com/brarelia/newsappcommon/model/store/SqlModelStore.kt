/*
 * Stores models as JSON rows in SQLite through one shared database and Jackson mapper. Models are
 * built per class with modelOf, which hands this store to each Model. Every value bound into SQL
 * becomes a string through fieldValue. Each Table runs its ensureTable step before the first
 * action passed to withEnsuredTable.
 */
package com.brarelia.newsappcommon.model.store

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NumericNode
import com.fasterxml.jackson.databind.node.TextNode
import com.brarelia.newsappcommon.sql.IterableCursor
import com.brarelia.newsappcommon.utils.once

import java.io.IOException

/**
 * An Sqlite3 based store of models serialized to JSON with the fasterxml Jackson object mapper.
 */
class SqlModelStore(
    internal val database: SQLiteDatabase,
    internal val objectMapper: ObjectMapper
) {

    fun <T : StorableModel> modelOf(
        clazz: Class<T>,
        version: Int,
        indices: Map<String, (T) -> Any?>
    ): Model<T> {
        return Model(this, clazz, version, indices)
    }

    /**
     * Turns a value into a bindable string: "abc" gives abc without quotes, 5 gives 5, and other
     * trees such as a list give JSON text like [1,2].
     */
    fun fieldValue(field: Any?): String {
        val jsonElement = objectMapper.valueToTree<JsonNode>(field)
        return when (jsonElement) {
            is TextNode -> jsonElement.textValue() ?: ""
            is NumericNode -> jsonElement.numberValue().toString()
            else -> objectMapper.writeValueAsString(jsonElement)
        }
    }

    internal fun bulkInsert(
        tableName: String,
        cvs: List<ContentValues>
    ): List<Long> {
        // If any insert throws, endTransaction runs without setTransactionSuccessful, so the whole
        // batch is rolled back.
        try {
            database.beginTransaction()
            val mapped = cvs.map {
                // Lets other threads use the database between rows, so a long batch does not hold
                // the lock throughout.
                database.yieldIfContendedSafely()
                Thread.yield()
                // A row with a clashing key replaces the old one instead of failing; each result
                // is the new row id, or -1 on error.
                database.insertWithOnConflict(
                    tableName,
                    null,
                    it,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            database.setTransactionSuccessful()
            return mapped
        } finally {
            database.endTransaction()
        }
    }

    internal fun mappedArgs(args: List<Any?>) = args
        .map { fieldValue(it) }
        .toTypedArray()

    internal fun queryForModelIds(
        model: String,
        table: String,
        selection: String?,
        whereArgs: List<Any?>,
        orderBy: String?,
        limit: String?
    ): List<String> {
        val cursor = database.query(
            table,
            arrayOf("$model.$ID_COLUMN_NAME"),
            selection,
            mappedArgs(whereArgs),
            null,
            null,
            orderBy,
            limit
        )
        return try {
            IterableCursor(cursor).map<Cursor, String> { cursor -> cursor.getString(0) }
        } finally {
            cursor.close()
        }
    }

    internal fun execSQLWithChangeCount(
        sql: String
    ): Int {
        database.execSQL(sql)
        // changes() counts rows touched by the latest statement on this connection, so it must run
        // straight after execSQL; an empty cursor gives 0.
        val cursor = database.rawQuery("SELECT changes()", null)
        return try {
            IterableCursor(cursor).let { iterableCursor ->
                if (iterableCursor.moveToFirst()) iterableCursor.getInt(0) else 0
            }
        } finally {
            cursor.close()
        }
    }

    abstract class Table(val tableName: String) {
        /**
         * Makes sure the table exists.
         */
        @Throws(IOException::class)
        protected abstract fun ensureTable()

        /**
         * Runs [ensureTable] at most once.
         */
        internal val ensureTableOnce: () -> Unit = once {
            ensureTable()
        }

        /**
         * Ensures the table exists, then runs [action].
         */
        internal fun <U> withEnsuredTable(
            action: () -> U
        ): U {
            ensureTableOnce()
            return action()
        }
    }

    interface StorableModel {
        val id: String
    }

    /**
     * A table and one of its fields, used when cleaning up rows.
     */
    data class CleanupDependency(val table: Table, val field: String = "id") {
        /**
         * Uses the collection as the table, keyed on its item field instead of id.
         */
        constructor(collection: CollectionModel<*, *>) : this(
            table = collection,
            field = collection.itemField
        )
    }

    companion object {
        /**
         * Resolves to "id", the StorableModel property name.
         */
        val ID_COLUMN_NAME = StorableModel::id.name
        val JSON_COLUMN_NAME = "__json__"
    }

}
