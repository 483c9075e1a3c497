package com.zalrelia.browser.browser.pages.internal.automation.automationdetails

import androidx.compose.runtime.MutableState
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager

// Closes the logout dialog only once the logout went through.
internal fun logoutAutomation(script: AutomationScript, showLogoutDialog: MutableState<Boolean>) {
    // If logout returns false, the dialog state is left unchanged and stays true.
    if (AutomationManager.logout(script.id)) {
        showLogoutDialog.value = false
    }
}
