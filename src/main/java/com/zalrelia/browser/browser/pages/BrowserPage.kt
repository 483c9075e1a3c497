package com.zalrelia.browser.browser.pages

/**
 * An internal page as a tab shows it. url is the route the page was found by, or the full address
 * when the router keeps a query (automation details, script editor) or a settings subpage.
 */
data class BrowserPage(
    val type: BrowserPageType,
    val url: String,
    val title: String
)
