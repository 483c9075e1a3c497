package com.zalrelia.browser.browser.menu

/**
 * Rotas oficiais do browser.
 */
object BrowserRoutes {

    const val NEW_TAB = "pbx://newtab"

    const val ABOUT_BLANK = "about:blank"

    const val SETTINGS = "pbx://settings"
    const val SCRIPT_BUILDER = "pbx://script-builder"
    /**
     * Editor and details routes are matched by prefix, because their URLs add a query such as
     * ?id=42.
     */
    const val SCRIPT_EDITOR = "pbx://script-editor"
    const val RECORDER = "pbx://recorder"
    const val AUTOMATION_DETAILS = "pbx://automation-details"

    const val AUTOMATION = "pbx://automation"
    const val MARKETPLACE = "pbx://marketplace"

    const val HISTORY = "pbx://history"
    const val DOWNLOADS = "pbx://downloads"
    const val BOOKMARKS = "pbx://bookmarks"
    const val DEVELOPER = "pbx://developer"
    const val PROFILE = "pbx://profile"

    const val ABOUT = "pbx://about"
    const val WHATS_NEW = "pbx://whatsnew"
}
