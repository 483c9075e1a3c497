package com.zalrelia.browser.automation.runtime

import android.util.Log
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.storage.AutomationScriptRunLog
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.tab.BrowserTab
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Runs a package's script.json on one tab. Steps are {"action": "open", "url": ...},
 * {"action": "wait", "ms": ...} and {"action": "js", "code": ...}; the first step that cannot run
 * ends the run with Failure.
 */
class ScriptExecutionController(
    private val script: AutomationScript,
    private val tab: BrowserTab,
    private val logFile: AutomationScriptRunLog,
    private val state: ScriptRuntimeState
) {

    private val sessionManager = ScriptSessionManager(script.directory.root)

    /**
     * config.json's "loginUrl"; null when the script needs no login. Read at the first start(), on
     * the run's own thread.
     */
    val loginUrl: String? by lazy {
        (readJson("config.json")["loginUrl"] as? JsonPrimitive)?.contentOrNull
    }

    /**
     * LoginRequired without running any step while a login URL is set and the session is not
     * logged in.
     */
    suspend fun start(): ExecutionStartResult {
        val loginUrl = loginUrl
        if (loginUrl != null && !sessionManager.isLoggedIn()) {
            return finish(ExecutionStartResult.LoginRequired(loginUrl))
        }
        return run()
    }

    suspend fun resumeAfterLogin(): ExecutionStartResult {
        sessionManager.markLoggedIn()
        return run()
    }

    private suspend fun run(): ExecutionStartResult = withContext(Dispatchers.IO) {
        val steps = try {
            readJson("script.json")["steps"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        } catch (error: Exception) {
            return@withContext finish(ExecutionStartResult.Failure("Invalid script.json: ${error.message}"))
        }

        for ((index, step) in steps.withIndex()) {
            // A stop is honoured only between steps; a step already running is not interrupted.
            if (state.isStopRequested) {
                return@withContext finish(ExecutionStartResult.Failure("Stopped"))
            }
            log("STEP ${index + 1}: $step")
            val error = runStep(step)
            if (error != null) {
                return@withContext finish(ExecutionStartResult.Failure("Step ${index + 1}: $error"))
            }
        }
        finish(ExecutionStartResult.Success)
    }

    /**
     * Null when the step ran, else the reason it could not.
     */
    private suspend fun runStep(step: JsonObject): String? {
        fun value(key: String): String? = (step[key] as? JsonPrimitive)?.contentOrNull

        when (val action = value("action")) {
            "open" -> {
                val url = value("url") ?: return "open needs a url"
                withContext(Dispatchers.Main) { BrowserRouter.navigate(tab.id, url) }
            }
            "wait" -> delay(value("ms")?.toLongOrNull() ?: return "wait needs ms")
            "js" -> {
                val code = value("code") ?: return "js needs code"
                // Only a WebView the tab already has (BrowserView attaches it when the tab shows
                // web content); none is made here.
                val webView = withContext(Dispatchers.Main) {
                    tab.session.runtime.currentWebView()?.also { it.evaluateJavascript(code, null) }
                }
                if (webView == null) return "the tab has no WebView"
            }
            else -> return "unknown action: $action"
        }
        return null
    }

    private fun finish(result: ExecutionStartResult): ExecutionStartResult {
        log("RESULT: $result")
        return result
    }

    /**
     * Written to the run log only while the script's logging setting is on.
     */
    private fun log(line: String) {
        Log.d("PBX_AUTOMATION", line)
        if (AutomationManager.getAutomationSettings(script.id)?.loggingEnabled == true) {
            logFile.appendLine(line)
        }
    }

    private fun readJson(name: String): JsonObject =
        Json.parseToJsonElement(File(script.directory.root, name).readText()).jsonObject

    sealed class ExecutionStartResult {
        data object Success : ExecutionStartResult()
        data class Failure(val message: String) : ExecutionStartResult()
        data class LoginRequired(val loginUrl: String) : ExecutionStartResult()
    }
}
