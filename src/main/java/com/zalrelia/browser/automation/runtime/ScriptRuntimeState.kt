package com.zalrelia.browser.automation.runtime

/**
 * Shared between AutomationManager, which asks for a stop, and the controller, which checks it
 * before each step.
 */
class ScriptRuntimeState {

    @Volatile
    var isStopRequested: Boolean = false
        private set

    fun requestStop() {
        isStopRequested = true
    }
}
