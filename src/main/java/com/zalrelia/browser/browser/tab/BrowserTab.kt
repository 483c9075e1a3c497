package com.zalrelia.browser.browser.tab

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrelia.browser.browser.pages.BrowserPage
import com.zalrelia.browser.ui.components.toolbar.BrowserToolbarState

/**
 * One browser tab. Its fields are Compose snapshot state, so the screen recomposes when the router
 * or the WebView clients change them. A non-null internalPage is drawn instead of the WebView.
 */
class BrowserTab(val id: String) {

    val session = BrowserTabSession(tabId = id)

    var internalPage by mutableStateOf<BrowserPage?>(null)

    var url by mutableStateOf("")

    var title by mutableStateOf("")

    var toolbar by mutableStateOf(BrowserToolbarState())

    /**
     * True when the tab's WebView sends a user agent without "Mobile"; false without a WebView.
     */
    fun isDesktopSite(): Boolean =
        session.runtime.currentWebView()?.settings?.userAgentString?.contains("Mobile") == false
}

/**
 * The tab's browsing session; it holds the runtime that owns the WebView.
 */
class BrowserTabSession(tabId: String) {

    val runtime = BrowserTabRuntime(tabId = tabId)
}
