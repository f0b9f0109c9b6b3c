package com.brarelia.newsappcommon.model.store

import android.content.ContentValues
import android.database.DatabaseUtils
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.sql.IterableCursor
import java.util.Locale

/**
 * Class to handle data access for a collection or set of items related to
 * each other; such as articles belonging to a subnav.
 *
 * P is the parent and I is the item in this collection; meaning that one P
 * has many I, but each I can belong to many P. Collection metadata is stored
 * in the name of the list and the order within the list.
 *
 * Example:
 *      CollectionModel(sql, "CategoryArticles", itemModel, categoryModel, "parentCategory", "articleId", "category", "ord")
 *      where categories have 1:N articles and a 1 article can be in N categories.
 */
class CollectionModel<P : SqlModelStore.StorableModel, I : SqlModelStore.StorableModel>(
        private val sqlModelStore: SqlModelStore,
        tableName: String,
        private val itemModel: Model<I>,
        private val parentModel: Model<P>,
        // the column in this table joins the parent model
        private val parentField: String,
        // the column in this table joins the item model
        val itemField: String,
        // the column in the item model joins the item field
        private val linkField: String,
        // the sort order column
        private val orderField: String): SqlModelStore.Table(tableName) {

    /**
     * Item and parent tables come first because query joins the item table and cleanupOrphans
     * reads the parent table.
     */
    override fun ensureTable() {
        itemModel.ensureTableOnce()
        parentModel.ensureTableOnce()
        // Runs before CREATE so a table still carrying the old UNIQUE constraint is rebuilt
        // without it; its rows are lost.
        dropUniqueTable()
        // No constraints, so the same item and parent pair may be stored more than once.
        val query = """CREATE TABLE IF NOT EXISTS $tableName (
            ${SqlModelStore.JSON_COLUMN_NAME} TEXT,
            `${itemField}` TEXT,
            `${parentField}` TEXT,
            `${orderField}` TEXT
        )"""
        NBCLog.i(TAG, "Creating table: $query")
        sqlModelStore.database.execSQL(query)

        for (col in arrayOf(itemField, parentField, orderField)) {
            sqlModelStore.database.execSQL("CREATE INDEX IF NOT EXISTS " +
                    "idx_${tableName}_$col ON $tableName(`$col`)")
        }
    }

    /**
     * Drops the table once, as long as it may still carry the old UNIQUE constraint. Each table
     * keeps its own flag.
     */
    private fun dropUniqueTable() {
        val prefs = D.I().sharedPreferences
        // Defaults to true, so a missing flag also triggers the drop; IF EXISTS keeps that
        // harmless when no table exists.
        if (prefs.getBoolean("${PREF_HAS_UNIQUE_COLLECTION_COLS}_$tableName", true)) {
            NBCLog.i(TAG, "Drop table $tableName that had UNIQUE constraint")
            sqlModelStore.database.execSQL("DROP TABLE IF EXISTS $tableName")
            prefs.edit().putBoolean("${PREF_HAS_UNIQUE_COLLECTION_COLS}_$tableName", false).apply()
        }
    }

    companion object {
        private const val TAG = "CollectionModel"
        private const val PREF_HAS_UNIQUE_COLLECTION_COLS = "hasUniqueCollectionCols"
    }

    fun query(collectionId: String?, where: String? = null, whereArgs: List<Any> = listOf(),
              limit: String? = null): List<I> {
        return withEnsuredTable {
            // The collection id is quoted into the join text rather than bound, so it never mixes
            // with whereArgs.
            val quotedId = DatabaseUtils.sqlEscapeString(collectionId)
            val query = "${itemModel.tableName} join $tableName " +
                    "ON $tableName.`$itemField` = ${itemModel.tableName}.`$linkField` " +
                    "AND $tableName.`$parentField` = $quotedId"
            val items = sqlModelStore.queryForModelIds(itemModel.tableName, query, where, whereArgs,
                    "$tableName.`$orderField`", limit)
            // Ids with no row in the item table are dropped, so the result may be shorter than the
            // link rows.
            val map = items.map { itemModel.getById(it) }
            ArrayList(map.filterNotNull())
        }
    }

    fun containingItem(itemId: String): List<String> {
        // NOTE: protected by ensureTableOnce
        return withEnsuredTable {
            val cursor = sqlModelStore.database.query(tableName, arrayOf("`${parentField}`"),
                    "`$itemField`=?", arrayOf(itemId), null, null,
                    "`$orderField`")

            try {
                IterableCursor(cursor).map { it.getString(0) }
            } finally {
                cursor.close()
            }
        }
    }

    fun positionOfItem(itemId: String, collectionId: String): Int {
        // NOTE: protected by ensureTableOnce
        return withEnsuredTable {
            val cursor = sqlModelStore.database.query(tableName, arrayOf("`${itemField}`"),
                    "`$parentField`=?", arrayOf(collectionId), null, null,
                    "`$orderField`")

            try {
                // Zero-based position in order: for rows a, b, c, item c gives 2; -1 means not in
                // the collection.
                for ((idx, item) in IterableCursor(cursor).withIndex()) {
                    if (item.getString(0) == itemId) {
                        return@withEnsuredTable idx
                    }
                }

                -1
            } finally {
                cursor.close()
            }
        }
    }

    fun countItemsInCollection(collectionId: String): Int {
        // NOTE: protected by ensureTableOnce
        return withEnsuredTable {
            val cursor = sqlModelStore.database.query(tableName, arrayOf("count(*)"),
                    "`$parentField`=?", arrayOf(collectionId), null, null, null)

            try {
                // count(*) always yields one row, so -1 appears only if the cursor is empty.
                IterableCursor(cursor).firstOrNull()?.getInt(0)
                        ?: -1
            } finally {
                cursor.close()
            }
        }
    }

    /**
     * Appends without removing existing rows for collectionId; call delete first to replace the
     * list.
     */
    fun storeItems(items: List<I>, collectionId: String): List<Long> {
        return withEnsuredTable {
            sqlModelStore.bulkInsert(tableName, items.mapIndexed { index, it ->
                val values = ContentValues()
                values.put("`$itemField`", it.id)
                values.put("`$parentField`", collectionId)
                // The order is the item's place in the list, so queries give the feed's order; the
                // column is text, so the number is zero-padded to sort right.
                values.put("`$orderField`", String.format(Locale.US, "%06d", index))
                values
            })
        }
    }

    fun delete(collectionId: String): Int {
        return withEnsuredTable {
            sqlModelStore.database.delete(tableName, "`${parentField}`=?", arrayOf(collectionId))
        }
    }

    fun clear(): Int {
        return withEnsuredTable {
            sqlModelStore.database.delete(tableName, null, null)
        }
    }

    fun cleanupOrphans(): Int {
        return withEnsuredTable {
            // Deletes link rows whose parent id no longer appears in the parent table's linkField
            // column.
            sqlModelStore.execSQLWithChangeCount ("""
                DELETE FROM $tableName WHERE `$parentField` NOT IN
                        (SELECT `$linkField` FROM ${parentModel.tableName})
                """)
        }
    }
}
