package com.zalrelia.browser.browser.pages

import com.zalrelia.browser.browser.tab.BrowserTab

/**
 * What an internal page is drawn for: the tab that shows it.
 */
data class BrowserPageContext(
    val tab: BrowserTab
)
