package com.zalrelia.browser.browser.pages.internal.aboutblank

/**
 * A pinned shortcut: the short name on its round button and the address it opens.
 */
data class PinnedSite(
    val shortName: String,
    val url: String
)
