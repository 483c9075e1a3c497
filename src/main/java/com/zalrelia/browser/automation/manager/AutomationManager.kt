/*
 * Keeps one process-wide registry of installed automation scripts, their per-script settings, the
 * one enabled script and the state of at most one run, and publishes each of these as a StateFlow.
 * initialize() loads database rows and manifests into those flows. It then installs and enables
 * the built-in script when its row is absent. Every install, import, uninstall, enable, disable
 * and settings change writes through the DAOs first and then replaces the flow value with a new
 * list or map. start() runs the enabled script for a tab on an IO coroutine; the run ends through
 * finishRuntime() or stop(), and a LOGIN_REQUIRED pause continues through resumeAfterLogin(). The
 * suspend methods that change, import or export scripts call ensureInitialized() and throw
 * IllegalStateException before initialize() has completed.
 */
package com.zalrelia.browser.automation.manager

import android.content.Context
import android.util.Log
import android.view.Window

import com.zalrelia.browser.automation.Automation
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.builtin.BuiltInAutomationInstaller
import com.zalrelia.browser.automation.database.AutomationDatabaseProvider
import com.zalrelia.browser.automation.database.AutomationScriptEntity
import com.zalrelia.browser.automation.database.AutomationSettingsEntity
import com.zalrelia.browser.automation.devicecontrol.AutomationScreenController
import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.automation.runtime.ScriptExecutionController
import com.zalrelia.browser.automation.runtime.ScriptRuntimeFactory
import com.zalrelia.browser.automation.runtime.ScriptSessionManager
import com.zalrelia.browser.automation.storage.AutomationScriptLogDirectory
import com.zalrelia.browser.automation.storage.AutomationScriptPackageBuilder
import com.zalrelia.browser.automation.storage.AutomationScriptPackageInstallResult
import com.zalrelia.browser.automation.storage.AutomationScriptPackageInstaller
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import com.zalrelia.browser.browser.tab.BrowserTab

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A singleton, so every caller shares the same flows and the same single active run.
 */
object AutomationManager {

    /**
     * ID of the built-in script; initialize() installs it only when the database has no row with
     * this ID.
     */
    private const val BUILT_IN_SM_AUTOMATION_ID =
        "pbx_sm_automation_v1_k1BxfCmLSdR66EH8"

    /**
     * Set only inside initializationMutex, but read without the lock by ensureInitialized().
     */
    private var initialized = false

    /**
     * Application context, assigned in initialize(); reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /**
     * Owns the scripts root directory; installPackage() and importPackage() unpack into
     * storage.rootDirectory, and uninstall() deletes through it.
     */
    private lateinit var storage: AutomationScriptStorage

    /**
     * The SupervisorJob keeps a failed run from cancelling the scope, so later start() calls can
     * still launch. The scope is never cancelled here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Always replaced with a new list, never mutated. Database order comes from initialize(), and
     * later installs and imports append at the end.
     */
    private val _installedScripts =
        MutableStateFlow<List<AutomationScript>>(emptyList())
    val installedScripts: StateFlow<List<AutomationScript>> =
        _installedScripts.asStateFlow()

    /**
     * Keyed by scriptId. The += and -= operators and toMutableMap() build a new map each time, so
     * collectors see every change.
     */
    private val _automationSettings =
        MutableStateFlow<Map<String, AutomationSettingsEntity>>(emptyMap())
    val automationSettings: StateFlow<Map<String, AutomationSettingsEntity>> =
        _automationSettings.asStateFlow()

    /**
     * The script whose row is enabled. enable() turns every other in-memory entry off, so there is
     * at most one after enable().
     */
    private val _enabledScript =
        MutableStateFlow<AutomationScript?>(null)
    val enabledScript: StateFlow<AutomationScript?> =
        _enabledScript.asStateFlow()

    /**
     * Non-null from start() until stop() or finishRuntime() ends the run. Import, uninstall,
     * disable and logout check it to refuse changes.
     */
    private val _runningScript =
        MutableStateFlow<AutomationScript?>(null)
    val runningScript: StateFlow<AutomationScript?> =
        _runningScript.asStateFlow()

    /**
     * isRunning() treats RUNNING and LOGIN_REQUIRED as an active run; STOPPED and IDLE are idle,
     * and reset() moves STOPPED back to IDLE.
     */
    private val _state =
        MutableStateFlow(AutomationManagerState.IDLE)
    val state: StateFlow<AutomationManagerState> =
        _state.asStateFlow()

    /**
     * Holds the last run outcome. start() and reset() clear it, and controller results and
     * finishRuntime() set it.
     */
    private val _executionResult =
        MutableStateFlow<ScriptExecutionController.ExecutionStartResult?>(null)
    val executionResult: StateFlow<ScriptExecutionController.ExecutionStartResult?> =
        _executionResult.asStateFlow()


    /**
     * Serialises concurrent initialize() calls so the database is loaded and the built-in script
     * is installed only once.
     */
    private val initializationMutex = Mutex()

    /**
     * Null until a window is registered. Every use goes through ?., so runs work without a window,
     * just without automation screen mode.
     */
    private var screenController: AutomationScreenController? = null

    /**
     * Tab of the current run, set in start() and cleared by stop() and finishRuntime().
     */
    private var activeAutomationTabId: String? = null

    /**
     * Replaces any previously registered controller with one bound to the new window.
     */
    fun registerScreenWindow(window: Window) {
        screenController = AutomationScreenController(window)
    }

    /**
     * Turns automation screen mode off before dropping the controller, so the window does not stay
     * in that mode.
     */
    fun unregisterScreenWindow() {
        screenController?.disableAutomationMode()
        screenController = null
    }

    /**
     * Loads everything under the mutex, so a second caller waits and then returns at the
     * initialized check. It also resets all run references, because a previous run cannot survive
     * a fresh load.
     */
    suspend fun initialize(context: Context) {
        initializationMutex.withLock {
            if (initialized) return

            // Keeps the application context rather than the caller's, since the singleton outlives
            // any Activity.
            appContext = context.applicationContext

            storage = AutomationScriptStorage(appContext)

            val scriptDao = AutomationDatabaseProvider.automationScriptDao(appContext)
            val settingsDao = AutomationDatabaseProvider.automationSettingsDao(appContext)

            val scriptEntities = scriptDao.getAll()
            val settingsEntities = settingsDao.getAll()

            // Rows whose directory or manifest cannot be read are left out of memory but stay in
            // the database. scriptDao.exists() still reports them, so install() refuses their ID
            // and uninstall() cannot find them.
            val scripts =
                scriptEntities.mapNotNull { entity ->
                    val directory = storage.getDirectory(entity.scriptId)
                        ?: return@mapNotNull null

                    // A null manifest (unreadable or invalid) drops the row in the same way as a
                    // missing directory.
                    val manifest = storage.readManifest(directory)
                        ?: return@mapNotNull null

                    // The enabled flag comes from the database row, not the manifest.
                    AutomationScript.fromManifest(
                        manifest = manifest,
                        directory = directory,
                        enabled = entity.enabled
                    )
                }

            _installedScripts.value = scripts
            // associateBy keeps the last entity when two rows share a scriptId.
            _automationSettings.value = settingsEntities.associateBy { it.scriptId }
            // Picks the first script whose row is marked enabled, or null when none is.
            _enabledScript.value = scripts.firstOrNull { it.enabled }
            _runningScript.value = null

            activeAutomation = null
            activeRuntime = null
            activeExecutionController = null
            activeAutomationTabId = null

            _executionResult.value = null
            _state.value = AutomationManagerState.IDLE

            // Set before the built-in install, because install() and enable() call
            // ensureInitialized() and would throw otherwise. The mutex is not re-entered, since
            // neither of them locks it.
            initialized = true

            // exists() checks the database, so a built-in row left out of memory still counts as
            // present and the built-in is not installed again.
            if (!scriptDao.exists(BUILT_IN_SM_AUTOMATION_ID)) {
                installBuiltInMarketplaceAutomation()
            }
        }
    }

    /**
     * Every failed check logs and returns, and the whole body sits in try/catch, so a failed
     * built-in install never makes initialize() fail.
     */
    private suspend fun installBuiltInMarketplaceAutomation() {
        try {
            val installer = BuiltInAutomationInstaller(appContext)

            val result = installer.install()

            if (!result.success) {
                Log.e(
                    "PBX_AUTOMATION",
                    "Failed to install built-in PBX SM Automation: ${result.error ?: "Unknown error"}"
                )
                return
            }

            val script = result.script
            if (script == null) {
                Log.e(
                    "PBX_AUTOMATION",
                    "Built-in PBX SM Automation installation succeeded but returned no script."
                )
                return
            }

            // The ID and source checks make sure that the script registered under the constant is
            // the one this manager expects.
            if (script.id != BUILT_IN_SM_AUTOMATION_ID) {
                Log.e(
                    "PBX_AUTOMATION",
                    "Built-in automation returned unexpected ID: ${script.id}"
                )
                return
            }

            if (script.source != ScriptSource.MARKETPLACE) {
                Log.e(
                    "PBX_AUTOMATION",
                    "Built-in PBX SM Automation must use ScriptSource.MARKETPLACE."
                )
                return
            }

            // install() writes the row and default settings with enabled set to false; it returns
            // false only when the ID already has a row.
            val installed = install(script)
            if (!installed) {
                Log.w(
                    "PBX_AUTOMATION",
                    "Built-in PBX SM Automation package exists but was not registered."
                )
                return
            }

            // enable() turns off any other enabled script, so a user-enabled script loses that
            // state when the built-in is registered.
            val enabled = enable(script.id)
            if (!enabled) {
                Log.e(
                    "PBX_AUTOMATION",
                    "Built-in PBX SM Automation was registered but could not be enabled: ${script.id}"
                )
                return
            }

            // Repeats enable()'s in-memory result: only the built-in ID keeps enabled=true. The
            // enabled flow then gets the installer's script object rather than the list entry.
            _installedScripts.update { scripts ->
                scripts.map { item ->
                    item.copy(enabled = item.id == script.id)
                }
            }
            _enabledScript.value = script.copy(enabled = true)

            Log.i(
                "PBX_AUTOMATION",
                "Built-in PBX SM Automation registered and enabled successfully: ${script.id} v${script.version}"
            )
        } catch (throwable: Throwable) {
            Log.e(
                "PBX_AUTOMATION",
                "Exception while installing built-in PBX SM Automation.",
                throwable
            )
        }
    }
    /**
     * Unpacks the file into the scripts root, reads the manifest back, rejects IDs that already
     * have a database row, then registers the script disabled. Every failure returns a result with
     * success=false and an error message instead of throwing, apart from ensureInitialized().
     */
    suspend fun installPackage(
        packageFile: File
    ): AutomationScriptPackageInstallResult {

        ensureInitialized()

        val installResult =
            AutomationScriptPackageInstaller.install(
                packageFile = packageFile,
                scriptsRoot = storage.rootDirectory
            )

        // Installer failures pass through unchanged, with the installer's own errors.
        if (!installResult.success) {
            return installResult
        }

        val directory = installResult.directory
            ?: return AutomationScriptPackageInstallResult(
                success = false,
                scriptName = installResult.scriptName,
                scriptId = installResult.scriptId,
                errors = listOf(
                    "Package installed but installed directory is missing."
                )
            )

        val manifest = storage.readManifest(directory)
            ?: run {
                // Tries to remove the unpacked directory; the return value of File.delete() is not
                // checked.
                directory.delete()

                return AutomationScriptPackageInstallResult(
                    success = false,
                    scriptName = installResult.scriptName,
                    scriptId = installResult.scriptId,
                    errors = listOf(
                        "Installed package has an invalid or unreadable manifest."
                    )
                )
            }

        // Newly installed packages always start disabled; only enable() turns them on.
        val script =
            AutomationScript.fromManifest(
                manifest = manifest,
                directory = directory,
                enabled = false
            )

        val scriptDao = AutomationDatabaseProvider.automationScriptDao(appContext)

        // Checked here as well as in install() so the caller gets a specific "already installed"
        // error instead of the generic registration failure. A listed script's folder was updated
        // in place by the installer and stays; only a folder this call made is removed.
        if (scriptDao.exists(script.id)) {
            if (_installedScripts.value.none { it.id == script.id }) directory.delete()

            return AutomationScriptPackageInstallResult(
                success = false,
                scriptName = script.name,
                scriptId = script.id,
                errors = listOf(
                    "Automation package is already installed: ${script.id}"
                )
            )
        }

        // install() checks exists() again and writes the script and settings rows.
        val registered = install(script)

        if (!registered) {
            directory.delete()

            return AutomationScriptPackageInstallResult(
                success = false,
                scriptName = script.name,
                scriptId = script.id,
                errors = listOf(
                    "Package was installed but could not be registered with AutomationManager."
                )
            )
        }

        // copy() keeps the installer's other fields and fills in the values read from the
        // manifest.
        return installResult.copy(
            success = true,
            directory = directory,
            scriptName = script.name,
            scriptId = script.id
        )
    }

    /**
     * Returns false without touching anything when the ID already has a row. Otherwise it writes
     * the script row and appends the script to the in-memory list, then writes default settings
     * and adds them to the map. It does not check whether a run is active.
     */
    suspend fun install(script: AutomationScript): Boolean {
        ensureInitialized()
        val scriptDao = AutomationDatabaseProvider.automationScriptDao(appContext)
        val settingsDao = AutomationDatabaseProvider.automationSettingsDao(appContext)

        if (scriptDao.exists(script.id)) {
            return false
        }
        // Insert script entity into database
        val now = System.currentTimeMillis()
        scriptDao.insert(
            AutomationScriptEntity(
                scriptId = script.id,
                name = script.name,
                version = script.version,
                author = script.author,
                source = script.source,
                enabled = false,
                installedAt = now,
                updatedAt = now
            )
        )

        // withEnabled(false) is applied whatever flag the passed script carries, matching the row
        // just inserted.
        _installedScripts.value =
            _installedScripts.value +
                    script.withEnabled(false)

        // Defaults are logging on and AutomationSettingsEntity.DEFAULT_DOWNLOAD_FILE_SIZE_MB.
        val defaultSettings = AutomationSettingsEntity(
            scriptId = script.id,
            loggingEnabled = true,
            downloadFileSizeMb = AutomationSettingsEntity.DEFAULT_DOWNLOAD_FILE_SIZE_MB
        )
        settingsDao.insert(defaultSettings)
        _automationSettings.value += (script.id to defaultSettings)

        return true
    }

    /**
     * Unlike installPackage(), this replaces a script that is already registered instead of
     * rejecting it. It refuses while any script is running, not only the one being imported.
     */
    suspend fun importPackage(packageFile: File): AutomationScriptPackageInstallResult {
        ensureInitialized()
        // Don't allow import while running
        if (_runningScript.value != null) {
            return AutomationScriptPackageInstallResult(
                success = false,
                errors = listOf("Cannot import a package while automation is running.")
            )
        }
        val scriptDao = AutomationDatabaseProvider.automationScriptDao(appContext)
        val settingsDao = AutomationDatabaseProvider.automationSettingsDao(appContext)

        val importedResult = AutomationScriptPackageInstaller.importPackage(
            packageFile = packageFile,
            scriptsRoot = storage.rootDirectory
        )

        // Import failures from the package installer are returned as they are.
        if (!importedResult.success) {
            return importedResult
        }

        val directory = importedResult.directory ?: return AutomationScriptPackageInstallResult(
            success = false,
            scriptName = importedResult.scriptName,
            scriptId = importedResult.scriptId,
            errors = listOf("Package was imported but installed directory is missing.")
        )

        val manifest = storage.readManifest(directory)
        if (manifest == null) {
            // Tries to remove the imported directory; the return value of File.delete() is not
            // checked.
            directory.delete()
            return AutomationScriptPackageInstallResult(
                success = false,
                scriptName = importedResult.scriptName,
                scriptId = importedResult.scriptId,
                errors = listOf("Imported package has an invalid or unreadable manifest.")
            )
        }

        val importedScript = AutomationScript.fromManifest(
            manifest = manifest,
            directory = directory,
            enabled = false
        )

        // An already registered script is updated in place; otherwise it is registered as new.
        val existing = scriptDao.findById(importedScript.id)
        // copy() keeps installedAt and enabled from the stored row, while source becomes IMPORTED
        // even for a script first installed from another source.
        if (existing != null) {
            // Update metadata and timestamps; preserve enabled state
            val updatedEntity = existing.copy(
                name = importedScript.name,
                version = importedScript.version,
                author = importedScript.author,
                source = ScriptSource.IMPORTED,
                updatedAt = System.currentTimeMillis()
            )
            scriptDao.update(updatedEntity)
            // Update in-memory representation
            val enabledState = existing.enabled
            val updatedScript = importedScript.withEnabled(enabledState)
            // Replaces the entry by ID. A row that initialize() left out of memory has no entry,
            // so nothing is added to the list here.
            _installedScripts.value = _installedScripts.value.map { if (it.id == updatedScript.id) updatedScript else it }
            // Only when the row was enabled does the enabled flow move to the new metadata and
            // directory.
            if (enabledState) {
                _enabledScript.value = updatedScript
            }
            // Ensure settings exist
            if (!_automationSettings.value.containsKey(importedScript.id)) {
                // Settings missing from memory are looked up in the database first and only
                // created with defaults when no row exists. getAll() loads every settings row to
                // find this one.
                val fromDb = settingsDao.getAll().firstOrNull { it.scriptId == importedScript.id }
                if (fromDb != null) {
                    _automationSettings.value += (importedScript.id to fromDb)
                } else {
                    val defaultSettings = AutomationSettingsEntity(
                        scriptId = importedScript.id,
                        loggingEnabled = true,
                        downloadFileSizeMb = AutomationSettingsEntity.DEFAULT_DOWNLOAD_FILE_SIZE_MB
                    )
                    settingsDao.insert(defaultSettings)
                    _automationSettings.value += (importedScript.id to defaultSettings)
                }
            }
            return importedResult.copy(
                success = true,
                directory = directory,
                scriptName = updatedScript.name,
                scriptId = updatedScript.id
            )

        } else {
            // New script: write to DB and update in-memory list
            val now = System.currentTimeMillis()
            val entity = AutomationScriptEntity(
                scriptId = importedScript.id,
                name = importedScript.name,
                version = importedScript.version,
                author = importedScript.author,
                source = ScriptSource.IMPORTED,
                enabled = false,
                installedAt = now,
                updatedAt = now
            )
            scriptDao.insert(entity)
            _installedScripts.value = _installedScripts.value + importedScript.withEnabled(false)

            // Ensure default settings entry
            val defaultSettings = AutomationSettingsEntity(
                scriptId = importedScript.id,
                loggingEnabled = true,
                downloadFileSizeMb = AutomationSettingsEntity.DEFAULT_DOWNLOAD_FILE_SIZE_MB
            )
            settingsDao.insert(defaultSettings)
            _automationSettings.value += (importedScript.id to defaultSettings)

            return importedResult.copy(
                success = true,
                directory = directory,
                scriptName = importedScript.name,
                scriptId = importedScript.id
            )
        }
    }

    /**
     * Refuses a script that is running or not in memory. Files are deleted before database rows,
     * so a failed file deletion leaves the database and flows untouched.
     */
    suspend fun uninstall(scriptId: String): Boolean {
        ensureInitialized()
        // Don't allow uninstalling the script while it is running
        if (_runningScript.value?.id == scriptId) {
            return false
        }

        val script = _installedScripts.value.firstOrNull { it.id == scriptId } ?: return false

        val deleted = storage.delete(scriptId)
        if (!deleted) {
            Log.e("PBX_AUTOMATION", "Failed to delete automation package: $scriptId")
            return false
        }

        AutomationDatabaseProvider.automationScriptDao(appContext).deleteById(scriptId)
        AutomationDatabaseProvider.automationSettingsDao(appContext).deleteByScriptId(scriptId)
        // Settings leave memory right after their row is deleted, so getAutomationSettings()
        // returns null for this ID from then on.
        _automationSettings.value -= scriptId

        _installedScripts.value = _installedScripts.value.filterNot { it.id == scriptId }

        // If uninstall removed the enabled script, clear enabled state
        if (_enabledScript.value?.id == scriptId) {
            _enabledScript.value = null
        }

        return true
    }

    /**
     * False whenever no run is active, because stop() and finishRuntime() clear the stored tab ID.
     */
    fun isAutomationTab(tabId: String): Boolean =
        activeAutomationTabId == tabId

    /**
     * Unknown IDs return false and an already enabled script returns true with no writes. Example:
     * with [A enabled, B], enable(B) gives [A off, B on], and B becomes the enabled script. A
     * running script is not checked.
     */
    suspend fun enable(scriptId: String): Boolean {
        ensureInitialized()

        val script = _installedScripts.value.firstOrNull { it.id == scriptId } ?: return false
        if (script.enabled) return true

        AutomationDatabaseProvider.automationScriptDao(
            appContext
        ).enableScriptAtomically(
            scriptId = scriptId,
            updatedAt = System.currentTimeMillis()
        )

        _installedScripts.value =
            _installedScripts.value.map { item ->
                item.withEnabled(item.id == scriptId)
            }

        _enabledScript.value =
            _installedScripts.value.firstOrNull {
                it.id == scriptId
            }

        return true
    }

    /**
     * Only the currently enabled script can be disabled, and not while it runs; any other ID
     * returns false.
     */
    suspend fun disable(scriptId: String): Boolean {
        ensureInitialized()
        // Do not allow disabling the script while it is running
        if (_runningScript.value?.id == scriptId) {
            return false
        }

        if (_enabledScript.value?.id != scriptId) {
            return false
        }

        val scriptDao = AutomationDatabaseProvider.automationScriptDao(appContext)
        scriptDao.setEnabled(
            scriptId = scriptId,
            enabled = false,
            updatedAt = System.currentTimeMillis()
        )

        _installedScripts.value =
            _installedScripts.value.map { item ->
                if (item.id == scriptId) item.withEnabled(false) else item
            }

        // The enabled flow is null afterwards, so start() fails until another script is enabled.
        _enabledScript.value = null

        return true
    }

    /**
     * Not suspend and does not check initialization; before initialize() the enabled script is
     * null, so it returns false. It returns true once the run is launched, not when the run ends.
     */
    fun start(tab: BrowserTab): Boolean {
        Log.d("PBX_AUTOMATION", "START requested for tab=${tab.id}")

        // One run at a time: both RUNNING and LOGIN_REQUIRED block a second start.
        if (isRunning()) return false

        val script = _enabledScript.value ?: run {
            Log.d("PBX_AUTOMATION", "START failed: no enabled script")
            return false
        }

        Log.d("PBX_AUTOMATION", "Enabled script: ${script.id}")

        // isValid() is checked here as well as in exportPackage(), so a broken package never
        // reaches the runtime.
        val validationResult =
            script.isValid()

        Log.d(
            "PBX_AUTOMATION",
            "Script validation result: $validationResult"
        )

        if (!validationResult) {
            Log.e("PBX_AUTOMATION", "START stopped: script package is invalid")
            return false
        }

        Log.d("PBX_AUTOMATION", "Script validation passed")
        // Create a run log file in the script directory.
        Log.d("PBX_AUTOMATION", "Creating Automation instance")

        // The header is written before the runtime exists, and the same logFile is handed to
        // ScriptRuntimeFactory.create().
        val logFile = AutomationScriptLogDirectory(script.directory).createRunLog()
        logFile.appendLine("==================================================")
        logFile.appendLine("AUTOMATION RUN STARTED")
        logFile.appendLine("SCRIPT: ${script.name}")
        logFile.appendLine("SCRIPT ID: ${script.id}")
        logFile.appendLine("TAB ID: ${tab.id}")
        logFile.appendLine("==================================================")


        val automation = Automation.forTab(
            tab = tab
        )
        activeAutomation = automation
        Log.d("PBX_AUTOMATION", "Automation instance created")

        // The running script, tab and RUNNING state are set before the coroutine launches, so an
        // immediate second start() sees isRunning() and returns false.
        _runningScript.value = script
        activeAutomationTabId = tab.id
        _state.value =
            AutomationManagerState.RUNNING

        Log.d(
            "PBX_AUTOMATION",
            "AutomationManager state set to RUNNING"
        )

        _executionResult.value = null
        screenController?.enableAutomationMode()

        Log.d(
            "PBX_AUTOMATION",
            "Automation screen mode enabled"
        )

        // The runtime exists before start() returns, so a stop() right after it reaches the run.
        val runtime = ScriptRuntimeFactory.create(script, tab, logFile)
        activeRuntime = runtime
        val controller = runtime.executionController
        activeExecutionController = controller

        // The first run happens on the IO scope; a run that throws ends with Failure. LoginRequired
        // keeps the run open, with its controller held for resumeAfterLogin(). Any other result
        // ends the run.
        val failureHandler = CoroutineExceptionHandler { _, throwable ->
            if (activeRuntime === runtime) {
                finishRuntime(ScriptExecutionController.ExecutionStartResult.Failure(throwable.message ?: "Automation run failed."))
            }
        }
        scope.launch(failureHandler) {
            val result = controller.start()
            // After stop() this run is over, and the state belongs to the next run.
            if (activeRuntime !== runtime) return@launch
            // The result is published before the state changes, so an observer that reacts to the
            // state finds the matching result.
            _executionResult.value = result

            if (result is ScriptExecutionController.ExecutionStartResult.LoginRequired) {
                _state.value = AutomationManagerState.LOGIN_REQUIRED
            } else {
                finishRuntime(result)
            }
        }
        return true
    }

    /**
     * Continues a run paused in LOGIN_REQUIRED. With no controller (never started, stopped or
     * finished) it returns Failure without changing any state.
     */
    suspend fun resumeAfterLogin():
            ScriptExecutionController.ExecutionStartResult {

        val controller =
            activeExecutionController
                ?: return ScriptExecutionController
                    .ExecutionStartResult
                    .Failure(
                        "No active automation controller."
                    )

        val result =
            controller.resumeAfterLogin()

        // Stopped while it ran: the state belongs to the next run.
        if (activeExecutionController !== controller) return result

        _executionResult.value =
            result

        // Any result other than LoginRequired ends the run through finishRuntime(); another
        // LoginRequired keeps the run paused.
        if (
            result !is
            ScriptExecutionController.ExecutionStartResult
                .LoginRequired
        ) {
            finishRuntime(result)
            return result
        }

        _state.value =
            AutomationManagerState.LOGIN_REQUIRED

        return result
    }

    /**
     * Reads the session stored under the script's directory root; an unknown ID returns false.
     */
    fun isLoggedIn(scriptId: String): Boolean {
        val script =
            _installedScripts.value.firstOrNull { it.id == scriptId }
                ?: return false
        val sessionManager = ScriptSessionManager(script.directory.root)
        return sessionManager.isLoggedIn()
    }

    /**
     * Returns false for an unknown ID, for the running script, or when there is no session, and
     * only then calls logout().
     */
    fun logout(scriptId: String): Boolean {
        val script =
            _installedScripts.value.firstOrNull { it.id == scriptId }
                ?: return false
        // Do not allow logout while running
        if (_runningScript.value?.id == scriptId) {
            return false
        }

        val sessionManager =
            ScriptSessionManager(
                script.directory.root
            )

        if (!sessionManager.isLoggedIn()) {
            return false
        }

        sessionManager.logout()

        return true
    }

    /**
     * requestStop() is only a request: the launched coroutine keeps going until controller.start()
     * returns, and the identity check then drops its result. The flows change here at once, and
     * executionResult is left as it was.
     */
    fun stop(): Boolean {
        if (!isRunning()) return false

        // Ask active runtime to stop and disable screen mode.
        activeRuntime?.state?.requestStop()
        screenController?.disableAutomationMode()

        // Clear references to the active run.
        activeExecutionController = null
        activeRuntime = null
        activeAutomationTabId = null
        activeAutomation = null

        // Immediately reflect that no script is running.
        _runningScript.value = null
        _state.value = AutomationManagerState.STOPPED

        return true
    }

    /**
     * Does nothing during a run. Otherwise it returns a STOPPED (or already IDLE) manager to IDLE
     * with no result.
     */
    fun reset() {
        if (isRunning()) return

        _state.value =
            AutomationManagerState.IDLE

        _executionResult.value = null
    }

    fun getEnabledScript(): AutomationScript? =
        _enabledScript.value

    /**
     * Publicly readable, but only start(), stop() and finishRuntime() change it.
     */
    var activeAutomation: Automation? = null
        private set

    /**
     * Non-null while a run is active or paused for login; resumeAfterLogin() uses its identity to
     * tell whether its run is still current.
     */
    var activeExecutionController:
            ScriptExecutionController? = null
        private set

    /**
     * Works as a token for the current run: start()'s handler and coroutine compare it with ===
     * before touching shared state.
     */
    private var activeRuntime:
            ScriptRuntimeFactory.RuntimeComponents? =
        null

    fun getRunningScript(): AutomationScript? =
        _runningScript.value

    /**
     * True in RUNNING and LOGIN_REQUIRED, so a paused run still blocks start() and reset().
     */
    fun isRunning(): Boolean =
        _state.value ==
                AutomationManagerState.RUNNING ||
                _state.value ==
                AutomationManagerState.LOGIN_REQUIRED

    fun hasEnabledScript(): Boolean =
        _enabledScript.value != null

    /**
     * Null for unknown IDs and before initialize(), because the map starts empty.
     */
    fun getAutomationSettings(scriptId: String): AutomationSettingsEntity? {
        return _automationSettings.value[scriptId]
    }

    /**
     * The database row is updated first and the map is replaced only after that.
     */
    suspend fun setAutomationLogging(scriptId: String, enabled: Boolean): Boolean {
            ensureInitialized()
            val current = _automationSettings.value[scriptId] ?: return false
            val updated = current.withLoggingEnabled(enabled)
            AutomationDatabaseProvider.automationSettingsDao(appContext).update(updated)
            _automationSettings.value =
                _automationSettings.value.toMutableMap().apply { this[scriptId] = updated }
            return true
        }

    /**
     * withDownloadFileSizeMb() throws IllegalArgumentException for sizes it rejects. That
     * exception is caught here, logged and returned as false, with nothing written.
     */
    suspend fun setAutomationDownloadFileSize(
        scriptId: String,
        sizeMb: Int
    ): Boolean {
        ensureInitialized()
        val current = _automationSettings.value[scriptId]
            ?: return false

        val updated = try {
            current.withDownloadFileSizeMb(sizeMb)
        } catch (throwable: IllegalArgumentException) {
            Log.e(
                "PBX_AUTOMATION",
                "Invalid download size: $sizeMb MB",
                throwable
            )
            return false
        }

        AutomationDatabaseProvider
            .automationSettingsDao(appContext)
            .update(updated)

        _automationSettings.value =
            _automationSettings.value.toMutableMap().apply {
                this[scriptId] = updated
            }

        return true
    }

    /**
     * Clears the run unconditionally and leaves STOPPED, not IDLE; reset() moves back to IDLE. The
     * callers in this object check run identity before calling it.
     */
    internal fun finishRuntime(
        result:
        ScriptExecutionController
            .ExecutionStartResult
    ) {
        _executionResult.value =
            result
        screenController?.disableAutomationMode()

        activeAutomationTabId = null

        activeExecutionController = null
        activeRuntime = null

        activeAutomation = null

        _runningScript.value = null

        _state.value =
            AutomationManagerState.STOPPED

    }



    /**
     * check() throws IllegalStateException with this message when initialize() has not completed.
     */
    private fun ensureInitialized() {
        check(initialized) {
            "AutomationManager is not initialized. Call initialize(context) first."
        }
    }

    @Throws(IOException::class)
    suspend fun exportPackage(
        scriptId: String,
        outputFile: File
    ): AutomationScriptPackageBuilder.BuildResult {
        ensureInitialized()

        val script = _installedScripts.value.firstOrNull { it.id == scriptId }
        if (script == null) {
            return AutomationScriptPackageBuilder.BuildResult(
                success = false,
                errors = listOf("Automation script is not installed: $scriptId")
            )
        }

        if (!script.isValid()) {
            return AutomationScriptPackageBuilder.BuildResult(
                success = false,
                errors = listOf("Automation package is invalid: $scriptId")
            )
        }

        return AutomationScriptPackageBuilder.build(
            scriptDirectory = script.directory,
            outputFile = outputFile
        )
    }
}
