/*
 * Lays out an internal browser page with an optional left sidebar, a bottom bar and a small toggle
 * button for each. Whether the sidebar is enabled comes from the feature repository's settings
 * flow, while its visible and expanded flags live in a local MutableState that only
 * handleSidebarEvent changes. An expanded sidebar is drawn over the page inside a Box; a collapsed
 * one sits beside the page in a Row, and the page takes the remaining width. The caller owns the
 * bottom bar state, so the bottom bar toggle only sends BrowserBottomBarEvent.ToggleVisibility
 * through onBottomBarEvent. The sidebar toggle is placed from the computed sidebar width so it
 * follows the sidebar's right edge.
 */
package com.zalrelia.browser.browser.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.config.PbxSmAutomationAppConfig
import com.zalrelia.browser.browser.features.BrowserFeatureRepository
import com.zalrelia.browser.ui.components.bottombar.BrowserAutomationState
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBar
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarEvent
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarItem
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarState
import com.zalrelia.browser.ui.components.sidebar.BrowserSidebar
import com.zalrelia.browser.ui.components.sidebar.BrowserSidebarDefaults
import com.zalrelia.browser.ui.components.sidebar.BrowserSidebarEvent
import com.zalrelia.browser.ui.components.sidebar.BrowserSidebarState

@Composable
fun BrowserInternalLayout(
    context: BrowserPageContext,
    bottomBarState: BrowserBottomBarState,
    items: List<BrowserBottomBarItem>,
    onBottomBarEvent: (BrowserBottomBarEvent) -> Unit,
    bottomBarLocked: Boolean = false
) {
    val localContext = LocalContext.current
    // Keyed on the local context, so the repository is rebuilt only when LocalContext changes, and
    // it is built from the application context rather than the activity context.
    val repository = remember(localContext) {
        BrowserFeatureRepository(localContext.applicationContext, PbxSmAutomationAppConfig.IS_SM_AUTOMATION_APP)
    }
    // collectAsState recomposes the layout on each new settings value, so turning sidebarEnabled
    // off hides the sidebar and its toggle without touching sidebarState.
    val settings by repository.settings.collectAsState()
    // Held with remember and no keys, so the flags survive recomposition but are lost when this
    // composable leaves composition; they start from BrowserSidebarState's defaults.
    val sidebarState = remember {
        mutableStateOf(BrowserSidebarState())
    }
    val sidebarEnabled = settings.sidebarEnabled
    // The sidebar shows only when both the setting and the local flag allow it; the local flag
    // keeps its value while the setting is off, so turning the setting back on restores the
    // earlier visibility.
    val sidebarVisible = sidebarEnabled && sidebarState.value.visible
    val automationRunning = bottomBarState.automationState == BrowserAutomationState.RUNNING
    // Used only to place the sidebar toggle: a hidden sidebar gives 0dp, so the toggle's x offset
    // becomes -8dp, and an expanded one gives an offset of expandedWidth minus 8dp.
    val sidebarWidth = if (!sidebarVisible) {
        0.dp
    } else if (sidebarState.value.expanded) {
        BrowserSidebarDefaults.expandedWidth
    } else {
        BrowserSidebarDefaults.collapsedWidth
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // Page content is drawn first and the sidebar second, so the sidebar paints on top,
        // aligned to the vertical centre of the start edge.
        if (sidebarVisible && sidebarState.value.expanded) {
            // The expanded sidebar is drawn over the page content instead of sharing a row with it.
            BrowserInternalPageContent(
                context = context,
                state = bottomBarState,
                automationRunning = automationRunning,
                items = items,
                onBottomBarEvent = onBottomBarEvent,
                bottomBarLocked = bottomBarLocked
            )
            BrowserSidebar(
                context = context,
                state = sidebarState.value,
                onEvent = { event ->
                    handleSidebarEvent(
                        enabled = sidebarEnabled,
                        state = sidebarState,
                        event = event
                    )
                },
                modifier = Modifier.align(Alignment.CenterStart)
            )
        } else {
            // In the non-overlay case the sidebar, when visible, takes its own width first and the
            // page Box takes the rest through weight(1f).
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                if (sidebarVisible) {
                    BrowserSidebar(
                        context = context,
                        state = sidebarState.value,
                        onEvent = { event ->
                            handleSidebarEvent(
                                enabled = sidebarEnabled,
                                state = sidebarState,
                                event = event
                            )
                        }
                    )
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                ) {
                    BrowserInternalPageContent(
                        context = context,
                        state = bottomBarState,
                        automationRunning = automationRunning,
                        items = items,
                        onBottomBarEvent = onBottomBarEvent,
                        bottomBarLocked = bottomBarLocked
                    )
                }
            }
        }
        // Drawn last in the outer Box so it stays above both the page and the sidebar, and shown
        // while the sidebar is hidden so the user can bring it back.
        if (sidebarEnabled) {
            BrowserSidebarVisibilityToggle(
                visible = sidebarState.value.visible,
                sidebarWidth = sidebarWidth,
                onClick = {
                    handleSidebarEvent(
                        enabled = sidebarEnabled,
                        state = sidebarState,
                        event = BrowserSidebarEvent.ToggleVisibility
                    )
                }
            )
        }
    }
}

/**
 * Returns without change while the sidebar is disabled. Each event flips exactly one flag through
 * copy and keeps the other, so hiding does not reset expanded, and showing the sidebar again
 * restores its earlier width.
 */
private fun handleSidebarEvent(
    enabled: Boolean,
    state: MutableState<BrowserSidebarState>,
    event: BrowserSidebarEvent
) {
    if (!enabled) return
    when (event) {
        BrowserSidebarEvent.Toggle -> {
            state.value = state.value.copy(expanded = !state.value.expanded)
        }
        BrowserSidebarEvent.ToggleVisibility -> {
            state.value = state.value.copy(visible = !state.value.visible)
        }
    }
}

/**
 * Stacks the page, then the bottom bar, then its toggle in one Box, so later children paint over
 * earlier ones.
 */
@Composable
private fun BrowserInternalPageContent(
    context: BrowserPageContext,
    state: BrowserBottomBarState,
    automationRunning: Boolean,
    items: List<BrowserBottomBarItem>,
    onBottomBarEvent: (BrowserBottomBarEvent) -> Unit,
    bottomBarLocked: Boolean,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier.fillMaxSize()) {
        BrowserInternalPage(context = context)
        // The bar is drawn only when it is not locked and the caller's state marks it visible; it
        // is aligned to the bottom centre.
        if (!bottomBarLocked && state.visible) {
            BrowserBottomBar(
                state = state,
                items = items,
                onEvent = onBottomBarEvent,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
        if (!automationRunning) {
            // The toggle depends only on automationRunning and state.visible, not on
            // bottomBarLocked. Its bottom padding is 70dp while the bar is visible, which lifts it
            // above the bar, and 30dp otherwise.
            BrowserBottomBarVisibilityToggle(
                visible = state.visible,
                onClick = {
                    onBottomBarEvent(BrowserBottomBarEvent.ToggleVisibility)
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = 30.dp,
                        bottom = if (state.visible) 70.dp else 30.dp
                    )
            )
        }
    }
}

@Composable
private fun BrowserSidebarVisibilityToggle(
    visible: Boolean,
    sidebarWidth: Dp,
    onClick: () -> Unit
) {
    // The negative 8dp shift makes the button overlap the sidebar's right edge by 8dp. A hidden
    // sidebar places it 8dp left of the screen's start edge.
    Box(
        modifier = Modifier
            .offset(x = sidebarWidth - 8.dp)
            .padding(top = 8.dp)
    ) {
        IconButton(onClick = onClick) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                tonalElevation = 2.dp
            ) {
                // The arrow shows the action a tap performs: left hides a visible sidebar and
                // right shows a hidden one, and the content description matches.
                Icon(
                    imageVector = if (visible) {
                        Icons.Default.KeyboardArrowLeft
                    } else {
                        Icons.Default.KeyboardArrowRight
                    },
                    contentDescription = if (visible) "Hide sidebar" else "Show sidebar",
                    modifier = Modifier
                        .padding(4.dp)
                        .size(24.dp)
                )
            }
        }
    }
}

@Composable
private fun BrowserBottomBarVisibilityToggle(
    visible: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes on the IconButton itself, so the alignment and padding from
    // BrowserInternalPageContent position the whole button.
    IconButton(onClick = onClick, modifier = modifier) {
        Surface(
            shape = RoundedCornerShape(8.dp),
            tonalElevation = 2.dp
        ) {
            // A down arrow hides a visible bottom bar and an up arrow shows a hidden one, matching
            // the description read by accessibility services.
            Icon(
                imageVector = if (visible) {
                    Icons.Default.KeyboardArrowDown
                } else {
                    Icons.Default.KeyboardArrowUp
                },
                contentDescription = if (visible) "Hide bottom bar" else "Show bottom bar",
                modifier = Modifier
                    .padding(4.dp)
                    .size(24.dp)
            )
        }
    }
}
