/*
 * Persists objects of one class as JSON rows in a SQLite table keyed by id, with extra columns
 * holding values computed by the index functions so queries can filter on them. ensureTable
 * creates the table, adds missing index columns, creates indexes, refills index values when
 * columns were added, and imports rows from a leftover "_migrateData" table. Reads go through
 * query, which gets matching ids from the store and loads each through getById, checking the
 * optional LRU cache before the database. Writes serialize each object, fill the index columns,
 * bulk insert, then update the cache; deletes evict matching ids from the cache before removing
 * rows.
 */
package com.brarelia.newsappcommon.model.store

import android.content.ContentValues
import android.database.sqlite.SQLiteException
import android.util.LruCache
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.store.SqlModelStore.Companion.ID_COLUMN_NAME
import com.brarelia.newsappcommon.model.store.SqlModelStore.Companion.JSON_COLUMN_NAME
import com.brarelia.newsappcommon.model.store.SqlModelStore.StorableModel
import com.brarelia.newsappcommon.model.store.SqlModelStore.Table
import com.brarelia.newsappcommon.sql.IterableCursor
import java.io.IOException

  /**
   * Each entry in indices maps a column name to a function that derives that column's value from
   * an item; a cacheSize of 0 means no cache is built.
   */
  class Model<T : StorableModel> internal constructor(
    private val sqlModelStore: SqlModelStore,
    private val itemClass: Class<T>,
    private val cacheSize: Int = 0,
    private val indices: Map<String, (T) -> Any?> = emptyMap()
  ) : Table(itemClass.simpleName) {

    companion object {
      private val ItemQueryColumns = arrayOf(JSON_COLUMN_NAME)
      /**
       * Selection used for single-id lookups and by deleteById.
       */
      private var ItemQueryWhere = "$ID_COLUMN_NAME=?"
    }

    fun <P : StorableModel> collection(
      tableName: String,
      parentModel: Model<P>,
      itemField: String = "itemId",
      parentField: String = "parentId",
      linkField: String = "id",
      orderField: String = "order"
    ) = CollectionModel<P, T>(
      sqlModelStore = sqlModelStore,
      tableName = tableName,
      itemModel = this,
      parentModel = parentModel,
      parentField = parentField,
      itemField = itemField,
      linkField = linkField,
      orderField = orderField
    )

    @Throws(IOException::class)
    override fun ensureTable() {
      createTable()
      // Columns must exist before ensureIndices creates indexes on them, and regeneration runs
      // afterwards so existing rows get values for newly added columns instead of staying null.
      val needColumnRegeneration = ensureColumns()
      ensureIndices()
      if (needColumnRegeneration) {
        regenerateIndexValues()
      }
      migrateOldModelData()
    }

    private fun createTable() {
      // The id column has no declared type and defaults to 'unset'; index columns are backticked
      // and untyped, and the comma appears only when there are index columns, so indices {"date"}
      // adds one "`date`" column after the JSON column.
      val sql = """CREATE TABLE IF NOT EXISTS $tableName
        (
            $ID_COLUMN_NAME PRIMARY KEY DEFAULT 'unset',
            $JSON_COLUMN_NAME TEXT
            ${if (indices.keys.isNotEmpty()) "," else ""}
            ${indices.keys.joinToString(",\n") {
          "`$it`"
        }}
        )
        """

      NBCLog.i("SqlModelStore", "Creating table: $sql")
      sqlModelStore.database.execSQL(sql)
    }

    private fun ensureColumns(): Boolean {
      val dbColumns = sqlModelStore.database.rawQuery("PRAGMA table_info($tableName);", null).use {
        IterableCursor(it).map { it.getString(1).toLowerCase() }.toSet()
      }

      val neededColumns = indices.filter {
        !dbColumns.contains(it.key.toLowerCase())
      }

      neededColumns.entries.forEach {
        NBCLog.d("Model", "Adding column: $it")
        try {
          sqlModelStore.database.execSQL("ALTER TABLE $tableName ADD COLUMN `${it.key}`")
        } catch (ex: SQLiteException) {
          // A duplicate-column error is reported as nonfatal, tagged with the known column list,
          // and then skipped; any other SQLite error propagates.
          if (ex.message?.contains("duplicate column name") == true) {
            D.I().crashManager.reportNonfatal(ex, "AlterTableAdd-${dbColumns.joinToString(":")}")
          } else {
            throw ex
          }
        }
      }

      // True when any column was added, which makes ensureTable re-store every row.
      return neededColumns.isNotEmpty()
    }

    private fun ensureIndices() {
      indices.keys.forEach {
        sqlModelStore.database.execSQL("CREATE INDEX IF NOT EXISTS idx_${tableName}_${it} " +
            "ON $tableName(`$it`)")
      }
    }

    // Re-stores all items in batches of 100 so the index columns are recomputed from the stored JSON
    private fun regenerateIndexValues() {
      // Pages use SQLite's "offset,count" limit form: 250 rows give pages at 0, 100 and 200 with
      // counts 100, 100 and 50, and the loop ends on the short page.
      var pos = 0
      var count = 0
      do {
        NBCLog.d("SqlModelStore", "Updating indices $itemClass ${pos}-${pos+100}")
        val items = query(null, orderBy = null, limit = "$pos,100")
        count = items.size
        NBCLog.d("SqlModelStore", "Updated $count")
        pos += count
        store(items)
      } while (count == 100)
    }

    @Throws(IOException::class)
    private fun migrateOldModelData() {
      val migrateTable = "${tableName}_migrateData"
      val tableExists = sqlModelStore.database.query(
          "sqlite_master",
          arrayOf("name"),
          "type='table' and name=?",
          arrayOf(migrateTable),
          null,
          null,
          null
      ).use {
        // The migration table exists exactly when sqlite_master lists it.
        IterableCursor(it).count > 0
      }
      if (tableExists) {
        NBCLog.d("Model", "Doing ${tableName}_migrateData conversion")
        val items = sqlModelStore.database.query(
            migrateTable,
            arrayOf(JSON_COLUMN_NAME),
            null,
            null,
            null,
            null,
            null
        ).use {
          IterableCursor(it).map {
            sqlModelStore.objectMapper.readValue(it.getString(0), itemClass)
          }
        }
        // The imported rows get the same JSON and index columns as a normal store; the source
        // table is dropped afterwards, so the import runs once.
        unsafeStore(items)
        sqlModelStore.database.execSQL("DROP TABLE $migrateTable")
        NBCLog.d("Model", "Finished ${tableName}_migrateData conversion")
      }
    }

    fun query(
      where: String?,
      whereArgs: List<Any> = emptyList(),
      orderBy: String? = null,
      limit: String? = null
    ) = withEnsuredTable {
      // Ids come from the store and each is loaded through getById, so cache hits skip JSON
      // parsing; ids that load as null are dropped by mapNotNull.
      sqlModelStore.queryForModelIds(
          tableName, this.tableName, where, whereArgs, orderBy, limit
      ).also {
        NBCLog.d("Model", "Query for $tableName $where returned ${it.joinToString("")}")
      }.mapNotNull {
        getById(it)
      }
    }

    /**
     * Built once per model and reused for every item serialized by unsafeStore.
     */
    private val objectWriter = sqlModelStore.objectMapper.writerFor(itemClass)

    fun store(models: Collection<T>) = withEnsuredTable { unsafeStore(models) }

    private fun unsafeStore(models: Collection<T>): List<Long> {
      val contentValues = models.map {
        val json = objectWriter.writeValueAsString(it)
        ContentValues().apply {
          put(JSON_COLUMN_NAME, json)
          put(ID_COLUMN_NAME, it.id)
        }.also { values ->
          indices.entries.forEach { entry ->
            values.put("`${entry.key}`", sqlModelStore.fieldValue(entry.value(it)))
          }
        }
      }

      // Yields give other threads a chance to run around the bulk insert.
      Thread.yield()
      return sqlModelStore.bulkInsert(tableName, contentValues).also {
        Thread.yield()
        // The cache is updated only after bulkInsert returns, with the same objects that were
        // written.
        cache?.run {
          models.forEach { put(it.id, it) }
        }
      }
    }

    fun first(
      where: String? = null,
      whereArgs: List<Any> = emptyList(),
      orderBy: String? = null
    ) = withEnsuredTable {
      query(where, whereArgs, orderBy, "1").firstOrNull()
    }

    /**
     * Reads at most one row and parses its JSON; returns null when no row has this id.
     */
    private fun getByIdFromDatabase(id: String) = withEnsuredTable {
      sqlModelStore.database.query(
          tableName, ItemQueryColumns, ItemQueryWhere, arrayOf(id), null, null, "1"
      ).use {
        val iter = IterableCursor(it)
        if (iter.moveToFirst()) {
          sqlModelStore.objectMapper.readValue(iter.getString(0), itemClass)
        } else {
          null
        }
      }
    }

    /**
     * A null or empty id returns null without touching the cache or database.
     */
    fun getById(id: String?): T? {
      if (id.isNullOrEmpty()) {
        return null
      }
      cache?.apply {
        val item = get(id)
        if (item != null) {
          return item
        }
      }
      return getByIdFromDatabase(id)
    }

    /**
     * Because create is overridden, a cache get on a missing key loads from the database and keeps
     * a non-null result, so a null from the cache means the row was not found there either.
     */
    private val cache = if (cacheSize == 0) null else object : LruCache<String, T>(cacheSize) {
      override fun create(key: String): T? {
        return getByIdFromDatabase(key)
      }
    }

    fun delete(where: String? = null, whereArgs: List<Any> = emptyList()) = withEnsuredTable {
      val mappedArgs = sqlModelStore.mappedArgs(whereArgs)

      // Matching ids are evicted before the rows are deleted, so the cache cannot return deleted
      // items; the same mapped arguments are used for both statements.
      cache?.apply {
        sqlModelStore.database.query(
            tableName, arrayOf(ID_COLUMN_NAME), where, mappedArgs, null, null, null
        ).use {
          for (item in IterableCursor(it)) {
            remove(item.getString(0))
          }
        }
      }

      sqlModelStore.database.delete(tableName, where, mappedArgs)
    }

    fun deleteById(id: String) = withEnsuredTable {
      delete(ItemQueryWhere, listOf(id))
    }

    /**
     * Keeps rows whose field is at least the (limit+1)th highest value: with limit 10, rows below
     * the 11th largest are deleted. With limit+1 rows or fewer, the subquery is NULL and nothing
     * is deleted.
     */
    fun removeOlder(fieldName: String, limit: Int) = withEnsuredTable {
      sqlModelStore.execSQLWithChangeCount(
          "DELETE FROM $tableName WHERE $fieldName < " +
              "(SELECT $fieldName FROM $tableName order by $fieldName desc limit 1 offset $limit)"
      )
    }

    fun clearUnreferencedItems(vararg dependencies: SqlModelStore.CleanupDependency) = withEnsuredTable {
      // Keeps only rows whose id appears in some dependency's field; two dependencies give "SELECT
      // `a` FROM t1 UNION SELECT `b` FROM t2", and each dependency's table is ensured first.
      val query = """
                DELETE FROM $tableName WHERE $ID_COLUMN_NAME NOT IN
                    (${dependencies.map {
        it.table.withEnsuredTable {
          unreferencedIds(it)
        }
      }.joinToString(" UNION ")})
                """
      NBCLog.d("Model", "CLEANUP: $query")
      sqlModelStore.execSQLWithChangeCount(query)
    }

    /**
     * The ids that the dependency's table refers to, as a subquery.
     */
    private fun unreferencedIds(dependency: SqlModelStore.CleanupDependency) =
      "SELECT `${dependency.field}` FROM ${dependency.table.tableName}"

    /**
     * Returns null when the model has no cache.
     */
    fun clearCache() = cache?.run {
      evictAll()
    }
  }
