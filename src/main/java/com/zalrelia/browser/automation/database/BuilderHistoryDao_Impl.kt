package com.zalrelia.browser.automation.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class BuilderHistoryDao_Impl(
  __db: RoomDatabase,
) : BuilderHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBuilderHistoryEntity: EntityInsertAdapter<BuilderHistoryEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfBuilderHistoryEntity = object : EntityInsertAdapter<BuilderHistoryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `builder_history` (`scriptId`,`name`,`version`,`createdAt`,`lastEditedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BuilderHistoryEntity) {
        statement.bindText(1, entity.scriptId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.version)
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.lastEditedAt)
      }
    }
  }

  public override suspend fun insert(entry: BuilderHistoryEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfBuilderHistoryEntity.insert(_connection, entry)
    }
  }

  public override suspend fun getAll(): List<BuilderHistoryEntity> {
    val _sql: String = "SELECT * FROM builder_history ORDER BY lastEditedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfScriptId: Int = getColumnIndexOrThrow(_stmt, "scriptId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastEditedAt: Int = getColumnIndexOrThrow(_stmt, "lastEditedAt")
        val _result: MutableList<BuilderHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BuilderHistoryEntity
          val _tmpScriptId: String
          _tmpScriptId = _stmt.getText(_columnIndexOfScriptId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastEditedAt: Long
          _tmpLastEditedAt = _stmt.getLong(_columnIndexOfLastEditedAt)
          _item = BuilderHistoryEntity(_tmpScriptId,_tmpName,_tmpVersion,_tmpCreatedAt,_tmpLastEditedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setLastEditedAt(scriptId: String, lastEditedAt: Long) {
    val _sql: String = "UPDATE builder_history SET lastEditedAt = ? WHERE scriptId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, lastEditedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, scriptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
