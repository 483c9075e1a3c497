/*
 * Builds SQLite files in the layouts that schema versions 1 to 3 left behind, then opens them
 * through AutomationDatabaseProvider and checks what the upgraded DAOs return. writeFile has to
 * run before each DAO call because it drops the provider's cached database and recreates the file.
 * The first test loops over all three versions in one method, so each pass starts from a new file.
 * The second test uses whatever database the provider opens without writing one, and checks the
 * order and replace behaviour of the builder history DAO.
 */
package com.zalrelia.browser.automation.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.TestHost
import com.zalrelia.browser.automation.manifest.ScriptSource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7 of issue 3: older database files open as version 4 with their rows. */
@RunWith(RobolectricTestRunner::class)
class AutomationDatabaseMigrationTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @get:Rule
    val host = TestHost.host()

    /** Leaves pbx_automation.db as an app at [version] wrote it: one script, and at 3 one builder entry. */
    private fun writeFile(version: Int) {
        // Drops the provider's open instance, so the next DAO call reopens the file written below
        // rather than the one from the previous loop pass.
        AutomationDatabaseProvider.clearForTest()
        context.deleteDatabase("pbx_automation.db")
        val file = context.getDatabasePath("pbx_automation.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            // Version 1 has no source column; MIGRATION_1_2 adds it.
            val source = if (version == 1) "" else "source, "
            // For version 2 or 3 this becomes "source TEXT NOT NULL, " and the insert below gets
            // 'BUILDER'. For version 1 both parts are empty, and the test expects the upgrade to
            // give the row IMPORTED.
            val sourceColumn = if (version == 1) "" else "source TEXT NOT NULL, "
            db.execSQL(
                "CREATE TABLE automation_scripts (scriptId TEXT NOT NULL, name TEXT NOT NULL, version TEXT NOT NULL, " +
                    "author TEXT NOT NULL, ${sourceColumn}enabled INTEGER NOT NULL, " +
                    "installedAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(scriptId))"
            )
            db.execSQL(
                "INSERT INTO automation_scripts (scriptId, name, version, author, ${source}enabled, installedAt, updatedAt) " +
                    "VALUES ('old', 'Old', '1.0', 'someone', ${if (version == 1) "" else "'BUILDER', "}1, 1, 2)"
            )
            if (version == 3) {
                db.execSQL(
                    "CREATE TABLE builder_history (scriptId TEXT NOT NULL, name TEXT NOT NULL, version TEXT NOT NULL, " +
                        "createdAt INTEGER NOT NULL, lastEditedAt INTEGER NOT NULL, PRIMARY KEY(scriptId))"
                )
                db.execSQL("INSERT INTO builder_history VALUES ('old', 'Old', '1.0', 5, 6)")
            }
            // Stores the schema version in the file, which an opening helper compares with its own
            // to decide which upgrades to run.
            db.version = version
        }
    }

    @Test
    fun version1To3FilesUpgradeKeepingRowsWithSourceAndSettings() = runBlocking {
        for (version in 1..3) {
            writeFile(version)
            val source = if (version == 1) ScriptSource.IMPORTED else ScriptSource.BUILDER
            assertEquals(
                listOf(AutomationScriptEntity("old", "Old", "1.0", "someone", source, true, 1, 2)),
                AutomationDatabaseProvider.automationScriptDao(context).getAll()
            )
            // No version writes a settings table or row, so this row, with logging on and 10 MB,
            // has to come from the upgrade itself for the one existing script.
            assertEquals(
                listOf(AutomationSettingsEntity("old", loggingEnabled = true, downloadFileSizeMb = 10)),
                AutomationDatabaseProvider.automationSettingsDao(context).getAll()
            )
            val history = if (version == 3) listOf(BuilderHistoryEntity("old", "Old", "1.0", 5, 6)) else emptyList()
            assertEquals(history, AutomationDatabaseProvider.builderHistoryDao(context).getAll())
        }
    }

    @Test
    fun builderHistoryListsNewestEditFirstAndInsertReplaces() = runBlocking {
        val dao = AutomationDatabaseProvider.builderHistoryDao(context)
        dao.insert(BuilderHistoryEntity("a", "A", "1", createdAt = 1, lastEditedAt = 1))
        dao.insert(BuilderHistoryEntity("b", "B", "1", createdAt = 2, lastEditedAt = 2))
        // The DAO orders rows by lastEditedAt, newest first, so b (2) comes before a (1).
        assertEquals(listOf("b", "a"), dao.getAll().map { it.scriptId })
        dao.setLastEditedAt("a", 3)
        dao.insert(BuilderHistoryEntity("b", "B2", "2", createdAt = 2, lastEditedAt = 2))
        // a now has lastEditedAt 3 and leads. The second insert for b replaced its row, giving
        // name B2, instead of adding one, so there are still exactly two rows.
        assertEquals(listOf("a" to "A", "b" to "B2"), dao.getAll().map { it.scriptId to it.name })
    }
}
