package com.zalrelia.browser.ui.components.toolbar

import com.zalrelia.browser.ui.components.addressbar.AddressBarState

enum class ToolbarMode { NORMAL, EDITING }

data class BrowserToolbarState(
    val mode: ToolbarMode = ToolbarMode.NORMAL,
    val addressBarState: AddressBarState = AddressBarState(),
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val isLoading: Boolean = false
)

/**
 * Action is the reload button, which stops the page instead while it is loading.
 */
sealed class BrowserToolbarEvent {
    object Back : BrowserToolbarEvent()
    object Forward : BrowserToolbarEvent()
    object Action : BrowserToolbarEvent()
}
