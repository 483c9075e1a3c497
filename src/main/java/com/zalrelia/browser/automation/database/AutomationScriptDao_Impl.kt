package com.zalrelia.browser.automation.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.zalrelia.browser.automation.manifest.ScriptSource
import kotlin.reflect.KClass

/**
 * source is stored as its enum name; reading a name that is no ScriptSource throws.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class AutomationScriptDao_Impl(
  __db: RoomDatabase,
) : AutomationScriptDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAutomationScriptEntity: EntityInsertAdapter<AutomationScriptEntity>

  private val __insertAdapterOfAutomationScriptEntity_1: EntityInsertAdapter<AutomationScriptEntity>

  private val __deleteAdapterOfAutomationScriptEntity:
      EntityDeleteOrUpdateAdapter<AutomationScriptEntity>

  private val __updateAdapterOfAutomationScriptEntity:
      EntityDeleteOrUpdateAdapter<AutomationScriptEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfAutomationScriptEntity = object : EntityInsertAdapter<AutomationScriptEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `automation_scripts` (`scriptId`,`name`,`version`,`author`,`source`,`enabled`,`installedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AutomationScriptEntity) {
        statement.bindText(1, entity.scriptId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.version)
        statement.bindText(4, entity.author)
        statement.bindText(5, __ScriptSource_enumToString(entity.source))
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.installedAt)
        statement.bindLong(8, entity.updatedAt)
      }
    }
    this.__insertAdapterOfAutomationScriptEntity_1 = object : EntityInsertAdapter<AutomationScriptEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `automation_scripts` (`scriptId`,`name`,`version`,`author`,`source`,`enabled`,`installedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AutomationScriptEntity) {
        statement.bindText(1, entity.scriptId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.version)
        statement.bindText(4, entity.author)
        statement.bindText(5, __ScriptSource_enumToString(entity.source))
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.installedAt)
        statement.bindLong(8, entity.updatedAt)
      }
    }
    this.__deleteAdapterOfAutomationScriptEntity =
        object : EntityDeleteOrUpdateAdapter<AutomationScriptEntity>() {
          protected override fun createQuery(): String =
              "DELETE FROM `automation_scripts` WHERE `scriptId` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: AutomationScriptEntity) {
            statement.bindText(1, entity.scriptId)
          }
        }
    this.__updateAdapterOfAutomationScriptEntity =
        object : EntityDeleteOrUpdateAdapter<AutomationScriptEntity>() {
          protected override fun createQuery(): String =
              "UPDATE OR ABORT `automation_scripts` SET `scriptId` = ?,`name` = ?,`version` = ?,`author` = ?,`source` = ?,`enabled` = ?,`installedAt` = ?,`updatedAt` = ? WHERE `scriptId` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: AutomationScriptEntity) {
            statement.bindText(1, entity.scriptId)
            statement.bindText(2, entity.name)
            statement.bindText(3, entity.version)
            statement.bindText(4, entity.author)
            statement.bindText(5, __ScriptSource_enumToString(entity.source))
            val _tmp: Int = if (entity.enabled) 1 else 0
            statement.bindLong(6, _tmp.toLong())
            statement.bindLong(7, entity.installedAt)
            statement.bindLong(8, entity.updatedAt)
            statement.bindText(9, entity.scriptId)
          }
        }
  }

  public override suspend fun insert(script: AutomationScriptEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfAutomationScriptEntity.insert(_connection, script)
    }
  }

  public override suspend fun insertAll(scripts: List<AutomationScriptEntity>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfAutomationScriptEntity_1.insert(_connection, scripts)
    }
  }

  public override suspend fun delete(script: AutomationScriptEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __deleteAdapterOfAutomationScriptEntity.handle(_connection, script)
    }
  }

  public override suspend fun update(script: AutomationScriptEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfAutomationScriptEntity.handle(_connection, script)
    }
  }

  /**
   * disableAll and setEnabled run on the same connection, inside one transaction.
   */
  public override suspend fun enableScriptAtomically(scriptId: String, updatedAt: Long): Unit =
      performInTransactionSuspending(__db) {
    super@AutomationScriptDao_Impl.enableScriptAtomically(scriptId, updatedAt)
  }

  public override suspend fun getAll(): List<AutomationScriptEntity> {
    val _sql: String = "SELECT * FROM automation_scripts ORDER BY name COLLATE NOCASE ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfScriptId: Int = getColumnIndexOrThrow(_stmt, "scriptId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<AutomationScriptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AutomationScriptEntity
          val _tmpScriptId: String
          _tmpScriptId = _stmt.getText(_columnIndexOfScriptId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpSource: ScriptSource
          _tmpSource = __ScriptSource_stringToEnum(_stmt.getText(_columnIndexOfSource))
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpInstalledAt: Long
          _tmpInstalledAt = _stmt.getLong(_columnIndexOfInstalledAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = AutomationScriptEntity(_tmpScriptId,_tmpName,_tmpVersion,_tmpPackageName,_tmpSource,_tmpEnabled,_tmpInstalledAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findById(scriptId: String): AutomationScriptEntity? {
    val _sql: String = "SELECT * FROM automation_scripts WHERE scriptId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scriptId)
        val _columnIndexOfScriptId: Int = getColumnIndexOrThrow(_stmt, "scriptId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: AutomationScriptEntity?
        if (_stmt.step()) {
          val _tmpScriptId: String
          _tmpScriptId = _stmt.getText(_columnIndexOfScriptId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpSource: ScriptSource
          _tmpSource = __ScriptSource_stringToEnum(_stmt.getText(_columnIndexOfSource))
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpInstalledAt: Long
          _tmpInstalledAt = _stmt.getLong(_columnIndexOfInstalledAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = AutomationScriptEntity(_tmpScriptId,_tmpName,_tmpVersion,_tmpPackageName,_tmpSource,_tmpEnabled,_tmpInstalledAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getEnabled(): AutomationScriptEntity? {
    val _sql: String = "SELECT * FROM automation_scripts WHERE enabled = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfScriptId: Int = getColumnIndexOrThrow(_stmt, "scriptId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: AutomationScriptEntity?
        if (_stmt.step()) {
          val _tmpScriptId: String
          _tmpScriptId = _stmt.getText(_columnIndexOfScriptId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpSource: ScriptSource
          _tmpSource = __ScriptSource_stringToEnum(_stmt.getText(_columnIndexOfSource))
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpInstalledAt: Long
          _tmpInstalledAt = _stmt.getLong(_columnIndexOfInstalledAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = AutomationScriptEntity(_tmpScriptId,_tmpName,_tmpVersion,_tmpPackageName,_tmpSource,_tmpEnabled,_tmpInstalledAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun exists(scriptId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM automation_scripts WHERE scriptId = ?)"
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

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM automation_scripts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(scriptId: String) {
    val _sql: String = "DELETE FROM automation_scripts WHERE scriptId = ?"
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

  public override suspend fun disableAll() {
    val _sql: String = "UPDATE automation_scripts SET enabled = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setEnabled(scriptId: String, enabled: Boolean, updatedAt: Long) {
    val _sql: String = "UPDATE automation_scripts SET enabled = ?, updatedAt = ? WHERE scriptId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, scriptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun disable(scriptId: String) {
    val _sql: String = "UPDATE automation_scripts SET enabled = 0 WHERE scriptId = ?"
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

  private fun __ScriptSource_enumToString(_value: ScriptSource): String = when (_value) {
    ScriptSource.MARKETPLACE -> "MARKETPLACE"
    ScriptSource.IMPORTED -> "IMPORTED"
    ScriptSource.BUILDER -> "BUILDER"
  }

  private fun __ScriptSource_stringToEnum(_value: String): ScriptSource = when (_value) {
    "MARKETPLACE" -> ScriptSource.MARKETPLACE
    "IMPORTED" -> ScriptSource.IMPORTED
    "BUILDER" -> ScriptSource.BUILDER
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
