/*
 * Shows one automation script from a list as a package card and connects each card action to its
 * handler. Toggling the switch launches the suspending enable or disable call in the given scope.
 * Export gets the launcher and the pending-file state. Logout and uninstall do not act right away;
 * they only store the script in the state holders passed in.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.browser.pages.internal.automation.automationdetails.setAutomationEnabled
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AutomationItem(items: List<AutomationScript>, context: BrowserPageContext, scope: CoroutineScope, androidContext: Context, exportLauncher: ManagedActivityResultLauncher<String, Uri?>, pendingExportFile: MutableState<File?>, logoutScript: MutableState<AutomationScript?>, uninstallScript: MutableState<AutomationScript?>, index: Int) {
    // The index must lie within items, or this throws. Each lambda below captures this script, so
    // its action applies to this card's entry.
    val script = items[index]
    AutomationPackageCard(
        script = script,
        onOpen = { openDetails(context, script) },
        onEnabledChange = { enabled -> scope.launch { setAutomationEnabled(enabled, script) } },
        onEdit = { openScriptEditor(context, script) },
        onExport = { exportAutomation(scope, androidContext, script, exportLauncher, pendingExportFile) },
        onLogout = { logoutScript.value = script },
        onUninstall = { uninstallScript.value = script },
    )
}
