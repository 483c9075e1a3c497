package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.storage.AutomationScriptRunLog
import com.zalrelia.browser.browser.tab.BrowserTab

object ScriptRuntimeFactory {

    fun create(
        script: AutomationScript,
        tab: BrowserTab,
        logFile: AutomationScriptRunLog
    ): RuntimeComponents {
        val state = ScriptRuntimeState()
        return RuntimeComponents(
            executionController = ScriptExecutionController(
                script = script,
                tab = tab,
                logFile = logFile,
                state = state
            ),
            state = state
        )
    }

    data class RuntimeComponents(
        val executionController: ScriptExecutionController,
        val state: ScriptRuntimeState
    )
}
