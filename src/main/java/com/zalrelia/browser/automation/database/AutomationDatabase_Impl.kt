/*
 * Implements AutomationDatabase with three parts: an open delegate that creates, drops and
 * validates the three tables, an invalidation tracker that watches them, and lazily built DAO
 * implementations. For a new file, the delegate's createAllTables builds the tables and stamps the
 * identity hash into room_master_table. For an existing file, onValidateSchema compares each
 * table's live structure with the expected one and reports the first mismatch. The table names in
 * the DDL, createInvalidationTracker and clearAllTables must stay in step with each other and with
 * the migrations in AutomationDatabaseProvider.
 */
package com.zalrelia.browser.automation.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names =
    ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AutomationDatabase_Impl : AutomationDatabase() {
  /**
   * Each DAO is created on first use and then reused. Kotlin's default synchronized lazy mode
   * means concurrent callers get the same instance.
   */
  private val _automationScriptDao: Lazy<AutomationScriptDao> = lazy {
    AutomationScriptDao_Impl(this)
  }

  private val _builderHistoryDao: Lazy<BuilderHistoryDao> = lazy {
    BuilderHistoryDao_Impl(this)
  }

  private val _automationSettingsDao: Lazy<AutomationSettingsDao> = lazy {
    AutomationSettingsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Passes schema version 4 and two hash strings. The first hash is also written into
    // room_master_table by createAllTables, so those two literals must match.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "b57596a27cceb9e57950482a0f57c442", "67fa970739ab2a1494ca9509e7d65d87") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column order and constraints here must agree with the migration DDL, so that upgraded
        // files and freshly created files pass the same validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `automation_scripts` (`scriptId` TEXT NOT NULL, `name` TEXT NOT NULL, `version` TEXT NOT NULL, `author` TEXT NOT NULL, `source` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `installedAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`scriptId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `builder_history` (`scriptId` TEXT NOT NULL, `name` TEXT NOT NULL, `version` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastEditedAt` INTEGER NOT NULL, PRIMARY KEY(`scriptId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `automation_settings` (`scriptId` TEXT NOT NULL, `loggingEnabled` INTEGER NOT NULL, `downloadFileSizeMb` INTEGER NOT NULL, PRIMARY KEY(`scriptId`))")
        // room_master_table holds a single row at id 42. INSERT OR REPLACE overwrites that row
        // rather than adding a second one when the tables are recreated.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b57596a27cceb9e57950482a0f57c442')")
      }

      // Removes only the three entity tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `automation_scripts`")
        connection.execSQL("DROP TABLE IF EXISTS `builder_history`")
        connection.execSQL("DROP TABLE IF EXISTS `automation_settings`")
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Starts invalidation tracking on every open, which is what lets observers of the three
      // tables hear about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order and returns at the first one whose live shape differs.
      // A failure report therefore names only one table, even if several are wrong.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAutomationScripts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are: name, declared type, not-null flag, position in the primary
        // key (1 for scriptId, 0 for non-key columns) and default value, which is null for every
        // column here.
        _columnsAutomationScripts.put("scriptId", TableInfo.Column("scriptId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("version", TableInfo.Column("version", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("author", TableInfo.Column("author", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("installedAt", TableInfo.Column("installedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAutomationScripts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAutomationScripts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAutomationScripts: TableInfo = TableInfo("automation_scripts",
            _columnsAutomationScripts, _foreignKeysAutomationScripts, _indicesAutomationScripts)
        // Reads the table's actual columns, foreign keys and indices from the open connection, for
        // comparison with the expected TableInfo built above.
        val _existingAutomationScripts: TableInfo = read(connection, "automation_scripts")
        if (!_infoAutomationScripts.equals(_existingAutomationScripts)) {
          // The failure message names the entity class and shows the expected structure and the
          // found structure one after the other. For example, a migrated table whose source column
          // carries a default would show up here.
          return RoomOpenDelegate.ValidationResult(false, """
              |automation_scripts(com.zalrelia.browser.automation.database.AutomationScriptEntity).
              | Expected:
              |""".trimMargin() + _infoAutomationScripts + """
              |
              | Found:
              |""".trimMargin() + _existingAutomationScripts)
        }
        // builder_history gets the same check for its five columns, with no foreign keys or
        // indices expected.
        val _columnsBuilderHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBuilderHistory.put("scriptId", TableInfo.Column("scriptId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderHistory.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderHistory.put("version", TableInfo.Column("version", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderHistory.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderHistory.put("lastEditedAt", TableInfo.Column("lastEditedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBuilderHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBuilderHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBuilderHistory: TableInfo = TableInfo("builder_history", _columnsBuilderHistory,
            _foreignKeysBuilderHistory, _indicesBuilderHistory)
        val _existingBuilderHistory: TableInfo = read(connection, "builder_history")
        if (!_infoBuilderHistory.equals(_existingBuilderHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |builder_history(com.zalrelia.browser.automation.database.BuilderHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoBuilderHistory + """
              |
              | Found:
              |""".trimMargin() + _existingBuilderHistory)
        }
        // automation_settings expects three columns keyed by scriptId, with no foreign key to
        // automation_scripts.
        val _columnsAutomationSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAutomationSettings.put("scriptId", TableInfo.Column("scriptId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationSettings.put("loggingEnabled", TableInfo.Column("loggingEnabled",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationSettings.put("downloadFileSizeMb", TableInfo.Column("downloadFileSizeMb",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAutomationSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAutomationSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAutomationSettings: TableInfo = TableInfo("automation_settings",
            _columnsAutomationSettings, _foreignKeysAutomationSettings, _indicesAutomationSettings)
        val _existingAutomationSettings: TableInfo = read(connection, "automation_settings")
        if (!_infoAutomationSettings.equals(_existingAutomationSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |automation_settings(com.zalrelia.browser.automation.database.AutomationSettingsEntity).
              | Expected:
              |""".trimMargin() + _infoAutomationSettings + """
              |
              | Found:
              |""".trimMargin() + _existingAutomationSettings)
        }
        // Reached only when all three tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // There are no shadow tables or views, so invalidation tracks only the three named tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "automation_scripts",
        "builder_history", "automation_settings")
  }

  public override fun clearAllTables() {
    // Empties exactly these three tables; a table left off this list would keep its rows.
    super.performClear(false, "automation_scripts", "builder_history", "automation_settings")
  }

  /**
   * Maps each DAO interface to the type converters its implementation reports it needs.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AutomationScriptDao::class, AutomationScriptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BuilderHistoryDao::class, BuilderHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AutomationSettingsDao::class,
        AutomationSettingsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because every schema step is a manual Migration registered in
   * AutomationDatabaseProvider; there are no auto-migrations.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list for the same reason: no auto-migration specs exist to build migrations
   * from.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the single lazily created instance held in the matching field.
   */
  public override fun automationScriptDao(): AutomationScriptDao = _automationScriptDao.value

  public override fun builderHistoryDao(): BuilderHistoryDao = _builderHistoryDao.value

  public override fun automationSettingsDao(): AutomationSettingsDao = _automationSettingsDao.value
}
