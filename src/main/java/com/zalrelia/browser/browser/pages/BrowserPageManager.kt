package com.zalrelia.browser.browser.pages

import com.zalrelia.browser.browser.menu.BrowserRoutes

/**
 * Registry of the internal pages, keyed by their exact route from BrowserRoutes.
 */
object BrowserPageManager {

    private val pages: Map<String, BrowserPage> = listOf(
        BrowserPage(type = BrowserPageType.PROFILE, url = BrowserRoutes.PROFILE, title = "Profile"),
        BrowserPage(type = BrowserPageType.ABOUT_BLANK, url = BrowserRoutes.ABOUT_BLANK, title = "about:blank"),
        BrowserPage(type = BrowserPageType.NEW_TAB, url = BrowserRoutes.NEW_TAB, title = "New Tab"),
        BrowserPage(type = BrowserPageType.SETTINGS, url = BrowserRoutes.SETTINGS, title = "Settings"),
        BrowserPage(type = BrowserPageType.AUTOMATION, url = BrowserRoutes.AUTOMATION, title = "Automation"),
        BrowserPage(type = BrowserPageType.AUTOMATION_DETAILS, url = BrowserRoutes.AUTOMATION_DETAILS, title = "Automation Details"),
        BrowserPage(type = BrowserPageType.SCRIPT_BUILDER, url = BrowserRoutes.SCRIPT_BUILDER, title = "Script Builder"),
        BrowserPage(type = BrowserPageType.SCRIPT_EDITOR, url = BrowserRoutes.SCRIPT_EDITOR, title = "Script Editor"),
        BrowserPage(type = BrowserPageType.HISTORY, url = BrowserRoutes.HISTORY, title = "History"),
        BrowserPage(type = BrowserPageType.DOWNLOADS, url = BrowserRoutes.DOWNLOADS, title = "Downloads"),
        BrowserPage(type = BrowserPageType.BOOKMARKS, url = BrowserRoutes.BOOKMARKS, title = "Bookmarks"),
        BrowserPage(type = BrowserPageType.DEVELOPER, url = BrowserRoutes.DEVELOPER, title = "Developer"),
        BrowserPage(type = BrowserPageType.ABOUT, url = BrowserRoutes.ABOUT, title = "About")
    ).associateBy { it.url }

    /**
     * The page registered for exactly this url, or null; a query or a subpath finds nothing.
     */
    fun findPage(url: String): BrowserPage? = pages[url]
}
