/*
 * Enables or disables a script by id on a coroutine launched in the given scope, so the call
 * returns before the change completes.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun toggleAutomation(scope: CoroutineScope, script: AutomationScript, enabled: Boolean) {
    scope.launch {
        if (enabled) {
            AutomationManager.enable(script.id)
        } else {
            AutomationManager.disable(script.id)
        }
    }
}
