/*
 * Turns a toggle's boolean into the matching AutomationManager call by script id; because it
 * suspends, callers launch it in a coroutine scope.
 */
package com.zalrelia.browser.browser.pages.internal.automation.automationdetails

import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager

internal suspend fun setAutomationEnabled(enabled: Boolean, script: AutomationScript) {
    if (enabled) {
        AutomationManager.enable(script.id)
    } else {
        AutomationManager.disable(script.id)
    }
}
