/*
 * Opens the automation details page in the current tab, passing the script's id as the id query
 * parameter of the details route.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.browser.menu.BrowserRoutes
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext

internal fun openDetails(context: BrowserPageContext, script: AutomationScript) {
    BrowserRouter.navigate(
        tabId = context.tab.id,
        url = "${BrowserRoutes.AUTOMATION_DETAILS}?id=${script.id}"
    )
}
