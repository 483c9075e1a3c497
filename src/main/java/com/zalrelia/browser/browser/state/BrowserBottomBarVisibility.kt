package com.zalrelia.browser.browser.state

import com.zalrelia.browser.browser.config.PbxSmAutomationAppConfig
import com.zalrelia.browser.browser.tab.BrowserTab

object BrowserBottomBarVisibility {

    /**
     * Whether the product switches allow the bottom bar for this tab: the bar must be enabled,
     * allowed on the kind of page the tab shows (internal or external), and, while an automation
     * runs, allowed during the run.
     */
    fun shouldShow(tab: BrowserTab, isRunning: Boolean): Boolean {
        val allowedOnPage = if (tab.internalPage != null) {
            PbxSmAutomationAppConfig.BOTTOM_BAR_ON_INTERNAL_PAGES
        } else {
            PbxSmAutomationAppConfig.BOTTOM_BAR_ON_EXTERNAL_PAGES
        }
        val allowedNow = !isRunning || PbxSmAutomationAppConfig.BOTTOM_BAR_ALLOWED_WHILE_AUTOMATION_RUNNING
        return PbxSmAutomationAppConfig.BOTTOM_BAR_ENABLED && allowedOnPage && allowedNow
    }
}
