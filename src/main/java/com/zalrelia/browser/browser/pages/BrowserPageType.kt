package com.zalrelia.browser.browser.pages

/**
 * One value per page that BrowserInternalPage draws.
 */
enum class BrowserPageType {
    PROFILE,
    ABOUT_BLANK,
    NEW_TAB,
    SETTINGS,
    AUTOMATION,
    AUTOMATION_DETAILS,
    SCRIPT_BUILDER,
    SCRIPT_EDITOR,
    HISTORY,
    DOWNLOADS,
    BOOKMARKS,
    DEVELOPER,
    ABOUT
}
