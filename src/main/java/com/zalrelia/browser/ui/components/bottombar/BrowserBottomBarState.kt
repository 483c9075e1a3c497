package com.zalrelia.browser.ui.components.bottombar

import androidx.compose.ui.unit.dp

enum class BrowserAutomationState { IDLE, RUNNING, STOPPED }

/**
 * userVisible is the user's own show/hide choice; visible is what the bar finally draws.
 */
data class BrowserBottomBarState(
    val visible: Boolean = true,
    val userVisible: Boolean = true,
    val automationExpanded: Boolean = false,
    val automationState: BrowserAutomationState = BrowserAutomationState.IDLE,
    val automationScriptName: String? = null,
    val selectedModule: BrowserBottomBarItem? = null
)

sealed class BrowserBottomBarEvent {
    object ToggleVisibility : BrowserBottomBarEvent()
    data class ModuleClicked(val item: BrowserBottomBarItem) : BrowserBottomBarEvent()
    object AutomationBack : BrowserBottomBarEvent()
    object AutomationStart : BrowserBottomBarEvent()
    object AutomationStop : BrowserBottomBarEvent()
    object AutomationScript : BrowserBottomBarEvent()
    object AutomationSettings : BrowserBottomBarEvent()
}

/**
 * The module row is fixed at normalHeight; its tabs are 8dp shorter, which the vertical padding
 * on both sides takes up.
 */
object BrowserBottomBarDefaults {
    val maximumHeight = 64.dp
    val normalHeight = 56.dp
    val horizontalPadding = 8.dp
    val verticalPadding = 4.dp
    val itemSpacing = 6.dp
}
