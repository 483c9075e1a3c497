package com.zalrelia.browser.automation

import com.zalrelia.browser.browser.tab.BrowserTab

/**
 * One automation run's hold on the tab it was started for; AutomationManager keeps it as
 * activeAutomation until the run ends.
 */
class Automation private constructor(
    val tab: BrowserTab
) {
    companion object {
        fun forTab(tab: BrowserTab): Automation = Automation(tab = tab)
    }
}
