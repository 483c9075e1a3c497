/*
 * Draws the browser's bottom bar in Compose as one of two layouts, chosen from state: a scrolling
 * row of module tabs or an automation control strip. BrowserBottomBar decides whether anything is
 * drawn, then passes the same state and callback to ModuleBar or AutomationBar. Every tap leaves
 * through onEvent as a BrowserBottomBarEvent; nothing here changes state, so the caller must
 * update selectedModule, automationExpanded and automationState for the bar to change. Tabs and
 * the strip share a green/red/neutral colouring keyed on automationState, so the automation tab
 * shows script status even while the module row is displayed.
 */
package com.zalrelia.browser.ui.components.bottombar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BrowserBottomBar(
    state: BrowserBottomBarState,
    items: List<BrowserBottomBarItem> = emptyList(),
    onEvent: (BrowserBottomBarEvent) -> Unit,
    modifier: Modifier = Modifier,
    smAutomationBuild: Boolean = false
) {
    // A hidden bar emits nothing, not even the navigation-bar padding.
    if (!state.visible) return
    // With no items and the strip collapsed, ModuleBar would draw an empty row, so the Surface is
    // skipped. An expanded strip still shows even when items is empty.
    if (items.isEmpty() && !state.automationExpanded) return

    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
    ) {
        // The height cap applies to the Surface only; navigationBarsPadding on the outer Box adds
        // space below it.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = BrowserBottomBarDefaults.maximumHeight),
            tonalElevation = 3.dp,
            shadowElevation = 2.dp
        ) {
            // automationExpanded wins over items: while it is true the module tabs are not
            // composed at all.
            if (state.automationExpanded) {
                AutomationBar(
                    state = state,
                    onEvent = onEvent,
                    smAutomationBuild = smAutomationBuild
                )
            } else {
                ModuleBar(
                    state = state,
                    items = items,
                    onEvent = onEvent
                )
            }
        }
    }
}

@Composable
private fun ModuleBar(
    state: BrowserBottomBarState,
    items: List<BrowserBottomBarItem>,
    onEvent: (BrowserBottomBarEvent) -> Unit
) {
    // Repeats the caller's empty check so this row never lays out an empty LazyRow.
    if (items.isEmpty()) return
    // Equal min and max pin the row to exactly normalHeight, including the vertical padding
    // applied after it.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(
                min = BrowserBottomBarDefaults.normalHeight,
                max = BrowserBottomBarDefaults.normalHeight
            )
            .padding(
                horizontal = BrowserBottomBarDefaults.horizontalPadding,
                vertical = BrowserBottomBarDefaults.verticalPadding
            ),
        horizontalArrangement = Arrangement.spacedBy(BrowserBottomBarDefaults.itemSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Items are keyed by name, so each item may appear only once in the list because LazyRow
        // needs unique keys. A tab is selected when it equals state.selectedModule.
        items(
            items = items,
            key = { item -> item.name }
        ) { item ->
            BrowserBottomBarTab(
                item = item,
                selected = state.selectedModule == item,
                state = state,
                onClick = { onEvent(BrowserBottomBarEvent.ModuleClicked(item)) }
            )
        }
    }
}

@Composable
private fun BrowserBottomBarTab(
    item: BrowserBottomBarItem,
    selected: Boolean,
    state: BrowserBottomBarState,
    onClick: () -> Unit
) {
    // For the AUTOMATION tab, script status overrides selection. For example, if AUTOMATION is
    // selected and RUNNING it is green, not primaryContainer. When automationState is IDLE, the
    // tab falls through to the normal selected or unselected colours.
    val containerColor = when {
        item == BrowserBottomBarItem.AUTOMATION && state.automationState == BrowserAutomationState.RUNNING -> Color(0xFFDFF5E3)
        item == BrowserBottomBarItem.AUTOMATION && state.automationState == BrowserAutomationState.STOPPED -> Color(0xFFF9DEDE)
        selected -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }

    // The tab's minimum height is 8dp below the row height, and clicks cover the padded area
    // inside the rounded background.
    Box(
        modifier = Modifier
            .heightIn(min = BrowserBottomBarDefaults.normalHeight - 8.dp)
            .background(
                color = containerColor,
                shape = RoundedCornerShape(10.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = item.icon,
                fontSize = 18.sp,
                maxLines = 1
            )
            // Titles are clipped to one line rather than ellipsized, and are bolded only when
            // selected.
            Text(
                text = item.title,
                fontSize = 10.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun AutomationBar(
    state: BrowserBottomBarState,
    onEvent: (BrowserBottomBarEvent) -> Unit,
    smAutomationBuild: Boolean
) {
    // This uses the same colours as the automation tab, and the when covers all three states
    // without an else branch.
    val containerColor = when (state.automationState) {
        BrowserAutomationState.RUNNING -> Color(0xFFDFF5E3)
        BrowserAutomationState.STOPPED -> Color(0xFFF9DEDE)
        BrowserAutomationState.IDLE -> MaterialTheme.colorScheme.surfaceVariant
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = BrowserBottomBarDefaults.maximumHeight)
            .background(color = containerColor)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = BrowserBottomBarItem.AUTOMATION.icon,
            fontSize = 18.sp
        )

        // weight(1f) gives the script name all width left over after the fixed-size controls, so a
        // long name is ellipsized instead of pushing the controls off the row.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 2.dp)
        ) {
            // A null script name shows the literal "Automation".
            Text(
                text = state.automationScriptName ?: "Automation",
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // A single toggle is shown: Stop only while RUNNING. Both IDLE and STOPPED show Start.
        if (state.automationState == BrowserAutomationState.RUNNING) {
            AutomationControl(
                icon = "■",
                label = "Stop",
                onClick = { onEvent(BrowserBottomBarEvent.AutomationStop) }
            )
        } else {
            AutomationControl(
                icon = "▶",
                label = "Start",
                onClick = { onEvent(BrowserBottomBarEvent.AutomationStart) }
            )
        }

        // An smAutomationBuild hides Script and Settings, leaving only the toggle and Back.
        if (!smAutomationBuild) {
            AutomationControl(
                icon = "📜",
                label = "Script",
                onClick = { onEvent(BrowserBottomBarEvent.AutomationScript) }
            )
        }

        if (!smAutomationBuild) {
            AutomationControl(
                icon = "⚙",
                label = "Settings",
                onClick = { onEvent(BrowserBottomBarEvent.AutomationSettings) }
            )
        }

        // Back is shown in every build mode and every automation state.
        AutomationControl(
            icon = "←",
            label = "Back",
            onClick = { onEvent(BrowserBottomBarEvent.AutomationBack) }
        )
    }
}

/**
 * Only the icon glyph is drawn. The clickable region includes the padding, so the touch target
 * extends 6dp horizontally and 4dp vertically beyond the glyph.
 */
@Composable
private fun AutomationControl(
    icon: String,
    label: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = icon,
            fontSize = 18.sp
        )
    }
}
