/*
 * Opens the script editor in the current tab, passing the script's id as the id query parameter of
 * the editor route.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.browser.menu.BrowserRoutes
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext

internal fun openScriptEditor(context: BrowserPageContext, script: AutomationScript) {
    BrowserRouter.navigate(
        tabId = context.tab.id,
        url = "${BrowserRoutes.SCRIPT_EDITOR}?id=${script.id}"
    )
}
