/*
 * Stores and reads per-script settings rows in the automation_settings table, one row per
 * scriptId. Every method runs its SQL inside Room's performSuspending: queries pass read-only true
 * with no transaction, and writes pass read-only false inside a transaction. Insert and full-row
 * update go through two statement adapters built once in init. The other methods prepare their own
 * statement, bind arguments by position, step it and close it in a finally block, so a thrown
 * error still releases it. Booleans are stored as 1 or 0 and read back as true for any nonzero
 * value.
 */
package com.zalrelia.browser.automation.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class AutomationSettingsDao_Impl(
  __db: RoomDatabase,
) : AutomationSettingsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAutomationSettingsEntity: EntityInsertAdapter<AutomationSettingsEntity>

  private val __updateAdapterOfAutomationSettingsEntity:
      EntityDeleteOrUpdateAdapter<AutomationSettingsEntity>

  init {
    this.__db = __db
    // Placeholder positions 1 to 3 follow the column list in the INSERT, so the bind calls below
    // must keep that order.
    this.__insertAdapterOfAutomationSettingsEntity =
        object : EntityInsertAdapter<AutomationSettingsEntity>() {
          protected override fun createQuery(): String =
              "INSERT OR IGNORE INTO `automation_settings` (`scriptId`,`loggingEnabled`,`downloadFileSizeMb`) VALUES (?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: AutomationSettingsEntity) {
            statement.bindText(1, entity.scriptId)
            statement.bindLong(2, if (entity.loggingEnabled) 1L else 0L)
            statement.bindLong(3, entity.downloadFileSizeMb.toLong())
          }
        }
    // The full-row update matches on scriptId, so it changes at most one row and leaves the table
    // untouched when no row has that key.
    this.__updateAdapterOfAutomationSettingsEntity =
        object : EntityDeleteOrUpdateAdapter<AutomationSettingsEntity>() {
          protected override fun createQuery(): String =
              "UPDATE OR ABORT `automation_settings` SET `scriptId` = ?,`loggingEnabled` = ?,`downloadFileSizeMb` = ? WHERE `scriptId` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: AutomationSettingsEntity) {
            statement.bindText(1, entity.scriptId)
            statement.bindLong(2, if (entity.loggingEnabled) 1L else 0L)
            statement.bindLong(3, entity.downloadFileSizeMb.toLong())
            // Position 4 is the WHERE key. Binding the same scriptId there means the SET clause
            // rewrites the key to its current value rather than renaming the row.
            statement.bindText(4, entity.scriptId)
          }
        }
  }

  public override suspend fun insert(settings: AutomationSettingsEntity) {
    // INSERT OR IGNORE: a row with the same scriptId is kept unchanged; update changes it.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfAutomationSettingsEntity.insert(_connection, settings)
    }
  }

  /**
   * Zero matching rows is not an error: the statement runs and the affected-row count from handle
   * is discarded.
   */
  public override suspend fun update(settings: AutomationSettingsEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfAutomationSettingsEntity.handle(_connection, settings)
    }
  }

  public override suspend fun findByScriptId(scriptId: String): AutomationSettingsEntity? {
    // scriptId is the primary key, so at most one row can match, and LIMIT 1 stops after it.
    val _sql: String = "SELECT * FROM automation_settings WHERE scriptId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scriptId)
        // Columns are looked up by name once, before stepping, so the column order of SELECT *
        // does not matter; a missing column throws.
        val _columnIndexOfScriptId: Int = getColumnIndexOrThrow(_stmt, "scriptId")
        val _columnIndexOfLoggingEnabled: Int = getColumnIndexOrThrow(_stmt, "loggingEnabled")
        val _columnIndexOfDownloadFileSizeMb: Int = getColumnIndexOrThrow(_stmt, "downloadFileSizeMb")
        val _result: AutomationSettingsEntity?
        if (_stmt.step()) {
          val _tmpScriptId: String
          _tmpScriptId = _stmt.getText(_columnIndexOfScriptId)
          val _tmpLoggingEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLoggingEnabled).toInt()
          // Example: a stored 0 gives false, while 1 or any other nonzero value gives true.
          _tmpLoggingEnabled = _tmp != 0
          val _tmpDownloadFileSizeMb: Int
          _tmpDownloadFileSizeMb = _stmt.getLong(_columnIndexOfDownloadFileSizeMb).toInt()
          _result = AutomationSettingsEntity(_tmpScriptId,_tmpLoggingEnabled,_tmpDownloadFileSizeMb)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<AutomationSettingsEntity> {
    // Rows come back sorted by scriptId, and an empty table yields an empty list.
    val _sql: String = "SELECT * FROM automation_settings ORDER BY scriptId ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfScriptId: Int = getColumnIndexOrThrow(_stmt, "scriptId")
        val _columnIndexOfLoggingEnabled: Int = getColumnIndexOrThrow(_stmt, "loggingEnabled")
        val _columnIndexOfDownloadFileSizeMb: Int = getColumnIndexOrThrow(_stmt, "downloadFileSizeMb")
        val _result: MutableList<AutomationSettingsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AutomationSettingsEntity
          val _tmpScriptId: String
          _tmpScriptId = _stmt.getText(_columnIndexOfScriptId)
          val _tmpLoggingEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLoggingEnabled).toInt()
          _tmpLoggingEnabled = _tmp != 0
          val _tmpDownloadFileSizeMb: Int
          _tmpDownloadFileSizeMb = _stmt.getLong(_columnIndexOfDownloadFileSizeMb).toInt()
          _item = AutomationSettingsEntity(_tmpScriptId,_tmpLoggingEnabled,_tmpDownloadFileSizeMb)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun exists(scriptId: String): Boolean {
    // EXISTS produces one row holding 0 or 1, read from column 0; the else branch only guards a
    // step that returns no row.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM automation_settings WHERE scriptId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scriptId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes one column of an existing row. If no row has this scriptId, nothing is written and no
   * row is created.
   */
  public override suspend fun setLoggingEnabled(scriptId: String, enabled: Boolean) {
    val _sql: String = "UPDATE automation_settings SET loggingEnabled = ? WHERE scriptId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, scriptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This method does not check the range that the entity's withDownloadFileSizeMb enforces; any
   * Int is stored as given.
   */
  public override suspend fun setDownloadFileSizeMb(scriptId: String, sizeMb: Int) {
    val _sql: String = "UPDATE automation_settings SET downloadFileSizeMb = ? WHERE scriptId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sizeMb.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, scriptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting a key that has no row completes without error.
   */
  public override suspend fun deleteByScriptId(scriptId: String) {
    val _sql: String = "DELETE FROM automation_settings WHERE scriptId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scriptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column is a String, Boolean or Int that the adapters bind
     * directly, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
