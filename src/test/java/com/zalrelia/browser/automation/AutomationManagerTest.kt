/*
 * Exercises AutomationManager and the package validator against the app's files folder and
 * database. The host rule resets the singletons before each test, so every test begins as a first
 * launch. setUp then runs initialize, which installs and enables the built-in package. Tests
 * install or import zips built by validPbx and pbx and check both the manager's flows and the dao
 * rows. Restart cases call resetSingletons and then initialize again over the same files, to show
 * what persists. Failure cases check that the error text names the fault and that the scripts
 * folder stays unchanged.
 */
package com.zalrelia.browser.automation

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.TestHost
import com.zalrelia.browser.automation.database.AutomationDatabaseProvider
import com.zalrelia.browser.automation.database.AutomationSettingsEntity
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.automation.storage.AutomationScriptDirectory
import com.zalrelia.browser.automation.storage.AutomationScriptPackageValidator
import com.zalrelia.browser.browser.tab.BrowserTab
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutomationManagerTest {

    @get:Rule
    val temp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * ID of the package that initialize installs on first start; tests compare against it exactly
     * as written.
     */
    private val builtInId = "pbx_sm_automation_v1_k1BxfCmLSdR66EH8"
    /**
     * A getter, so each access rebuilds the path from the context. It is the folder whose contents
     * the tests compare with the installed packages.
     */
    private val scriptsRoot get() = File(context.filesDir, "automation_scripts")
    /**
     * These are getters rather than stored values. After resetSingletons clears the database
     * provider, each access asks the provider again instead of keeping a dao from before the
     * reset.
     */
    private val dao get() = AutomationDatabaseProvider.automationScriptDao(context)
    private val settingsDao get() = AutomationDatabaseProvider.automationSettingsDao(context)

    @get:Rule
    val host = TestHost.host()

    @Before
    fun setUp() {
        // Runs after the host rule's reset, because rules wrap @Before. Every test therefore
        // begins with only the built-in package installed.
        runBlocking { AutomationManager.initialize(ApplicationProvider.getApplicationContext()) }
    }

    @Test
    fun firstStartInstallsAndEnablesTheBuiltInPackageOnce() = runBlocking {
        // The built-in package comes from initialize alone: it is the enabled script, it is marked
        // MARKETPLACE, and it is valid.
        val script = AutomationManager.enabledScript.value!!
        assertEquals(builtInId, script.id)
        assertEquals(ScriptSource.MARKETPLACE, script.source)
        assertTrue(script.isValid())
        val row = dao.findById(builtInId)!!
        assertTrue(row.enabled)

        // A new process: fresh singletons over the same files and database file.
        TestHost.resetSingletons()
        // A second initialize over the existing files and database must not reinstall or re-enable
        // anything. The list keeps a single entry, and the row is equal field by field.
        AutomationManager.initialize(context)
        assertEquals(listOf(builtInId), AutomationManager.installedScripts.value.map { it.id })
        assertEquals(builtInId, AutomationManager.enabledScript.value?.id)
        assertEquals(row, dao.findById(builtInId))
    }

    @Test
    fun installAndImportRegisterDisabledAndReimportUpdatesInPlace() = runBlocking {
        assertTrue(AutomationManager.installPackage(validPbx("alpha")).success)
        // installPackage refuses an ID that is already installed, even with a newer version.
        // importPackage further down updates such an ID in place instead.
        assertFalse(AutomationManager.installPackage(validPbx("alpha", version = "2")).success)
        // The refused version 2 left alpha's files intact, so alpha is still valid.
        assertTrue(AutomationManager.installedScripts.value.single { it.id == "alpha" }.isValid())
        assertTrue(AutomationManager.importPackage(validPbx("beta")).success)
        val scripts = AutomationManager.installedScripts.value.associateBy { it.id }
        assertEquals(ScriptSource.MARKETPLACE, scripts.getValue("alpha").source)
        assertEquals(ScriptSource.IMPORTED, scripts.getValue("beta").source)
        // Both routes register a script as disabled, with default settings: logging on and a 10 MB
        // download limit.
        listOf("alpha", "beta").forEach { id ->
            assertFalse(scripts.getValue(id).enabled)
            assertFalse(dao.findById(id)!!.enabled)
            assertEquals(AutomationSettingsEntity(id, loggingEnabled = true, downloadFileSizeMb = 10), settingsDao.findByScriptId(id))
        }

        // beta is enabled before the reimport to show that an update keeps the enabled flag while
        // taking the new version, both in memory and in the row.
        assertTrue(AutomationManager.enable("beta"))
        assertTrue(AutomationManager.importPackage(validPbx("beta", version = "2")).success)
        val beta = AutomationManager.installedScripts.value.single { it.id == "beta" }
        assertEquals("2" to true, beta.version to beta.enabled)
        assertEquals("2" to true, dao.findById("beta")!!.let { it.version to it.enabled })
        // Three scripts: the built-in, alpha and beta. The reimport added no duplicate.
        assertEquals(3, AutomationManager.installedScripts.value.size)
    }

    @Test
    fun enableKeepsOneEnabledAndNothingChangesWhileTheScriptRuns() = runBlocking {
        // The 1000 ms wait step keeps the run going long enough for the checks made while it runs.
        AutomationManager.importPackage(validPbx("alpha", script = """{"steps":[{"action":"wait","ms":1000}]}"""))
        assertTrue(AutomationManager.enable("alpha"))
        // Enabling alpha turned the built-in off. Exactly one script is enabled, both in the rows
        // and in the list.
        assertEquals(listOf("alpha"), dao.getAll().filter { it.enabled }.map { it.scriptId })
        assertEquals(listOf("alpha"), AutomationManager.installedScripts.value.filter { it.enabled }.map { it.id })
        // The built-in is no longer enabled, and disabling it reports false.
        assertFalse(AutomationManager.disable(builtInId))

        // Starts a run of the enabled script on a bare tab. While the run lasts, both disable and
        // uninstall refuse.
        assertTrue(AutomationManager.start(BrowserTab("tab")))
        assertFalse(AutomationManager.disable("alpha"))
        assertFalse(AutomationManager.uninstall("alpha"))
        awaitRunEnd()

        // Once the run has ended, disabling leaves no script enabled at all. Uninstall then
        // removes the folder, the script row and its settings row.
        assertTrue(AutomationManager.disable("alpha"))
        assertNull(AutomationManager.enabledScript.value)
        assertTrue(dao.getAll().none { it.enabled })
        assertTrue(AutomationManager.uninstall("alpha"))
        assertFalse(File(scriptsRoot, "alpha").exists())
        assertNull(dao.findById("alpha"))
        assertNull(settingsDao.findByScriptId("alpha"))
        assertEquals(listOf(builtInId), AutomationManager.installedScripts.value.map { it.id })
    }

    @Test
    fun exportedPackageImportsBack() = runBlocking {
        val steps = """{"steps":[{"action":"wait","ms":5}]}"""
        AutomationManager.installPackage(validPbx("alpha", script = steps))
        // A log inside the package folder must stay out of the export: only the three package
        // files are zipped.
        File(scriptsRoot, "alpha/logs/run.log").writeText("old run")
        val out = File(temp.root, "out.pbx")
        assertTrue(AutomationManager.exportPackage("alpha", out).success)
        val names = ZipFile(out).use { zip -> zip.entries().toList().map { it.name } }
        assertEquals(setOf("manifest.json", "script.json", "config.json"), names.toSet())

        assertTrue(AutomationManager.uninstall("alpha"))
        // Round trip: after uninstall, importing the exported zip brings back script.json with the
        // same text.
        assertTrue(AutomationManager.importPackage(out).success)
        assertEquals(steps, File(scriptsRoot, "alpha/script.json").readText())

        // Export fails for an unknown ID, and also for an installed package that no longer
        // validates because its config.json is gone.
        assertFalse(AutomationManager.exportPackage("missing", File(temp.root, "m.pbx")).success)
        File(scriptsRoot, "alpha/config.json").delete()
        assertFalse(AutomationManager.exportPackage("alpha", File(temp.root, "bad.pbx")).success)
    }

    @Test
    fun settingsPersistWithinOneTo1000Mb() = runBlocking {
        // The size limit accepts 1000 and refuses both 0 and 1001.
        assertTrue(AutomationManager.setAutomationLogging(builtInId, false))
        assertTrue(AutomationManager.setAutomationDownloadFileSize(builtInId, 1000))
        assertFalse(AutomationManager.setAutomationDownloadFileSize(builtInId, 0))
        assertFalse(AutomationManager.setAutomationDownloadFileSize(builtInId, 1001))
        // Inserting defaults for a script that has settings keeps the stored row.
        settingsDao.insert(AutomationSettingsEntity(builtInId, loggingEnabled = true, downloadFileSizeMb = 10))

        // After a restart, getAutomationSettings returns the stored values, not the defaults.
        TestHost.resetSingletons()
        AutomationManager.initialize(context)
        val expected = AutomationSettingsEntity(builtInId, loggingEnabled = false, downloadFileSizeMb = 1000)
        assertEquals(expected, AutomationManager.getAutomationSettings(builtInId))
    }

    @Test
    fun badPackagesAreRefusedWithTheirErrorAndLeaveNothingBehind() = runBlocking {
        // A valid set of entries for gamma. Each case below breaks one thing and gives a fragment
        // that its single error message must contain.
        val good = arrayOf("manifest.json" to manifest("gamma"), "script.json" to "{}", "config.json" to "{}")
        // The cases are a .zip extension, a zero-byte file, a missing manifest, an entry path that
        // climbs out with ../, an ID that starts with a dot, and a missing script.json.
        listOf(
            pbx("gamma.zip", *good) to "extension",
            temp.newFile("empty.pbx") to "empty",
            pbx("nomanifest.pbx", *good.drop(1).toTypedArray()) to "manifest.json",
            pbx("unsafe.pbx", *good, "../x" to "{}") to "unsafe",
            pbx("badid.pbx", "manifest.json" to manifest(".hidden"), *good.drop(1).toTypedArray()) to "invalid script ID",
            pbx("noscript.pbx", good[0], good[2]) to "script.json is missing"
        ).forEach { (file, error) ->
            val result = AutomationManager.importPackage(file)
            assertFalse(file.name, result.success)
            assertTrue("${file.name}: ${result.errors}", result.errors.single().contains(error))
        }
        // Nothing is left behind: the scripts folder still holds only the built-in package, and no
        // gamma row exists.
        assertEquals(listOf(builtInId), scriptsRoot.list()!!.toList())
        assertFalse(dao.exists("gamma"))
    }

    @Test
    fun failedUpdateRollsBackToTheInstalledPackage() = runBlocking {
        AutomationManager.importPackage(validPbx("alpha"))
        val installed = File(scriptsRoot, "alpha")
        // A non-empty folder where config.json was: the update replaces manifest.json and
        // script.json, then cannot replace it.
        File(installed, "config.json").delete()
        File(installed, "config.json/keep").apply { parentFile!!.mkdirs() }.writeText("x")

        val result = AutomationManager.importPackage(validPbx("alpha", version = "2", script = """{"steps":[{"action":"wait","ms":1}]}"""))
        assertFalse(result.success)
        // The failure yields a single message, and every file the update had already replaced is
        // back at version 1 with its empty steps list.
        assertTrue(result.errors.toString(), result.errors.single().startsWith("Unable to safely update"))
        assertTrue(File(installed, "manifest.json").readText().contains("\"version\":\"1\""))
        assertEquals("""{"steps":[]}""", File(installed, "script.json").readText())
        // The rollback restores the folder as it was, including the config.json folder.
        assertTrue(File(installed, "config.json/keep").isFile)
        // No extra folder remains beside the two packages, and the manager still reports version
        // 1.
        assertEquals(setOf(builtInId, "alpha"), scriptsRoot.list()!!.toSet())
        assertEquals("1", AutomationManager.installedScripts.value.single { it.id == "alpha" }.version)

        // A backup that cannot be made whole (it cannot copy a dangling link) leaves the package as it was.
        File(installed, "config.json").deleteRecursively()
        File(installed, "config.json").writeText("{}")
        val link = Files.createSymbolicLink(File(installed, "logs/latest.log").toPath(), File(installed, "gone").toPath())
        assertFalse(AutomationManager.importPackage(validPbx("alpha", version = "3")).success)
        // The link itself is untouched, and version 1 stays in place.
        assertTrue(Files.isSymbolicLink(link))
        assertTrue(File(installed, "manifest.json").readText().contains("\"version\":\"1\""))
        assertEquals(setOf(builtInId, "alpha"), scriptsRoot.list()!!.toSet())
    }

    @Test
    fun validatorReportsEachPackageFault() {
        // The values are nullable so that a change can drop a file: a null writes nothing for that
        // name.
        val ok: Map<String, String?> = mapOf("manifest.json" to manifest("v"), "script.json" to "{}", "config.json" to "{}")
        fun validate(vararg changes: Pair<String, String?>): AutomationScriptPackageValidator.ValidationResult {
            // Each call gets a fresh folder holding a package folder named v, so no two cases
            // share files.
            val root = temp.newFolder()
            File(root, "v").mkdir()
            (ok + changes).forEach { (name, text) -> text?.let { File(root, "v/$name").writeText(it) } }
            return AutomationScriptPackageValidator.validate(AutomationScriptDirectory(root, "v"))
        }

        assertTrue(validate().isValid)
        // A package folder that does not exist is invalid.
        assertFalse(AutomationScriptPackageValidator.validate(AutomationScriptDirectory(temp.root, "absent")).isValid)
        assertEquals(listOf("manifest.json is missing."), validate("manifest.json" to null).errors)
        assertTrue(validate("manifest.json" to "{").errors.single().startsWith("manifest.json is unreadable"))
        // A blank version counts as unreadable, just like malformed JSON.
        assertTrue(validate("manifest.json" to manifest("v", version = " ")).errors.single().startsWith("manifest.json is unreadable"))
        // A manifest ID that differs from the folder name is an error.
        assertTrue(validate("manifest.json" to manifest("w")).errors.single().contains("differs"))
        // script.json must be a JSON object, so an array fails.
        assertEquals(listOf("script.json is not a JSON object."), validate("script.json" to "[]").errors)
        assertEquals(listOf("config.json is missing."), validate("config.json" to null).errors)
        // A missing author produces only a warning, and the package stays valid.
        val noAuthor = validate("manifest.json" to """{"id":"v","name":"V","version":"1","source":"BUILDER"}""")
        assertEquals(true to listOf("Manifest has no author."), noAuthor.isValid to noAuthor.warnings)
    }

    /** Waits for the run started by AutomationManager.start to end, letting main-thread work run. */
    private fun awaitRunEnd() {
        // Ten seconds of wall-clock time bound the wait. The assert after the loop fails the test
        // if the run is still going.
        val deadline = System.currentTimeMillis() + 10_000
        while (AutomationManager.isRunning() && System.currentTimeMillis() < deadline) {
            // Idling the main looper lets any work the run has queued on the main thread run
            // between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertFalse(AutomationManager.isRunning())
    }

    /**
     * Builds a manifest with every field, author included, so it does not trigger the
     * missing-author warning.
     */
    private fun manifest(id: String, version: String = "1") =
        """{"id":"$id","name":"Script $id","version":"$version","author":"Tester","source":"BUILDER"}"""

    /**
     * The file name joins the ID and the version, as in alpha-2.pbx, so two versions of one ID get
     * separate temp files. temp.newFile throws on a name that already exists.
     */
    private fun validPbx(id: String, version: String = "1", script: String = """{"steps":[]}""") =
        pbx("$id-$version.pbx", "manifest.json" to manifest(id, version), "script.json" to script, "config.json" to "{}")

    /** A .pbx (zip) in the temp folder holding [entries], path to text. */
    private fun pbx(name: String, vararg entries: Pair<String, String>): File =
        TestHost.writePbx(temp.newFile(name), *entries)
}
