/*
 * Builds and caches one process-wide AutomationDatabase. It opens pbx_automation.db with the
 * application context and upgrades it through three hand-written migrations chained 1→2→3→4. The
 * DAO accessors all go through get(), so the first caller pays for construction and later callers
 * reuse the same instance until clearForTest closes it. The migrations must leave the tables in
 * exactly the shape the schema check in AutomationDatabase_Impl expects, or opening an upgraded
 * database fails.
 */
package com.zalrelia.browser.automation.database

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Local holder for the existing Room-backed automation database.
 */
object AutomationDatabaseProvider {

    private const val DATABASE_NAME = "pbx_automation.db"

    /**
     * Volatile so that a thread reading outside the lock sees an instance that another thread has
     * fully published.
     */
    @Volatile
    private var instance: AutomationDatabase? = null

    fun get(context: Context): AutomationDatabase {
        // The outer check skips locking once the database is built. The inner check stops two
        // threads that both saw null from building two databases.
        return instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AutomationDatabase::class.java,
                DATABASE_NAME
            )
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .build()
                .also { instance = it }
        }
    }

    fun automationScriptDao(context: Context): AutomationScriptDao {
        return get(context).automationScriptDao()
    }

    fun automationSettingsDao(context: Context): AutomationSettingsDao {
        return get(context).automationSettingsDao()
    }
    fun builderHistoryDao(context: Context): BuilderHistoryDao {
        return get(context).builderHistoryDao()
    }

    /**
     * Closes and forgets the cached database so the next get() builds a new one. It holds the same
     * lock as get(), so it cannot interleave with construction.
     */
    fun clearForTest() {
        synchronized(this) {
            instance?.close()
            instance = null
        }
    }

    /**
     * Rebuilds automation_scripts to add a NOT NULL source column with no default value. Adding
     * the column with a DEFAULT would not match the expected column, whose default is null.
     */
    private val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS automation_scripts_new (
                    scriptId TEXT NOT NULL,
                    name TEXT NOT NULL,
                    version TEXT NOT NULL,
                    author TEXT NOT NULL,
                    source TEXT NOT NULL,
                    enabled INTEGER NOT NULL,
                    installedAt INTEGER NOT NULL,
                    updatedAt INTEGER NOT NULL,
                    PRIMARY KEY(scriptId)
                )
                """.trimIndent()
            )

            // Every row carried over from version 1 gets source 'IMPORTED'. All other columns are
            // copied unchanged.
            database.execSQL(
                """
                INSERT INTO automation_scripts_new (
                    scriptId,
                    name,
                    version,
                    author,
                    source,
                    enabled,
                    installedAt,
                    updatedAt
                )
                SELECT
                    scriptId,
                    name,
                    version,
                    author,
                    'IMPORTED',
                    enabled,
                    installedAt,
                    updatedAt
                FROM automation_scripts
                """.trimIndent()
            )

            database.execSQL("DROP TABLE automation_scripts")

            database.execSQL(
                "ALTER TABLE automation_scripts_new RENAME TO automation_scripts"
            )
        }
    }
    /**
     * Only adds an empty builder_history table. No rows are copied.
     */
    private val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
            CREATE TABLE IF NOT EXISTS builder_history (
                scriptId TEXT NOT NULL,
                name TEXT NOT NULL,
                version TEXT NOT NULL,
                createdAt INTEGER NOT NULL,
                lastEditedAt INTEGER NOT NULL,
                PRIMARY KEY(scriptId)
            )
            """.trimIndent()
            )
        }
    }

    /**
     * Reads automation_scripts, so on older databases it relies on the 1→2 rebuild having run
     * first.
     */
    private val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS automation_settings (
                    scriptId TEXT NOT NULL,
                    loggingEnabled INTEGER NOT NULL,
                    downloadFileSizeMb INTEGER NOT NULL,
                    PRIMARY KEY(scriptId)
                )
                """.trimIndent()
            )

            // Seeds one settings row per existing script, with logging on (1) and a download size
            // of 10 MB. OR IGNORE skips any scriptId that is already present, for example if the
            // table existed before this step.
            database.execSQL(
                """
                INSERT OR IGNORE INTO automation_settings (
                    scriptId,
                    loggingEnabled,
                    downloadFileSizeMb
                )
                SELECT
                    scriptId,
                    1,
                    10
                FROM automation_scripts
                """.trimIndent()
            )
        }
    }
}
