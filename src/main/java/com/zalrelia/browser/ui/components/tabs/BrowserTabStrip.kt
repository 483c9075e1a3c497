/*
 * Draws a full-width tab bar below the status bar, with a scrollable row of tabs, a new-tab button
 * and an optional menu button that opens a popup. Each tab item and the new-tab button report
 * through the single onEvent callback. Menu visibility is kept as local saveable state rather than
 * being passed in. The row scrolls to the selected tab whenever that tab's index changes.
 */
package com.zalrelia.browser.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BrowserTabStrip(
    tabs: List<BrowserTabUiState>,
    menuButtonEnabled: Boolean,
    onEvent: (BrowserTabEvent) -> Unit
) {
    // Saveable, so an open menu stays open across configuration changes.
    var menuVisible by rememberSaveable { mutableStateOf(false) }

    // When the menu button is disabled, the flag is cleared. Otherwise the popup would reappear by
    // itself once the button is enabled again.
    LaunchedEffect(menuButtonEnabled) {
        if (!menuButtonEnabled) {
            menuVisible = false
        }
    }

    val listState = rememberLazyListState()
    // This is -1 when no tab is selected, and the effect below skips scrolling in that case.
    val selectedIndex = tabs.indexOfFirst { it.isSelected }

    // Keyed on the index, so the scroll reruns when the selection changes or when tabs inserted
    // before it shift it, for example from 2 to 3.
    LaunchedEffect(selectedIndex) {
        if (selectedIndex >= 0) {
            listState.animateScrollToItem(selectedIndex)
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the tab list take the leftover width, which keeps the buttons pinned
            // to the end.
            LazyRow(
                modifier = Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keying by id keeps each item's state with its tab when the list changes, so ids
                // must be unique.
                itemsIndexed(
                    items = tabs,
                    key = { _, item -> item.id }
                ) { _, item ->
                    BrowserTabItem(
                        tab = item,
                        onEvent = onEvent
                    )
                }
            }

            BrowserTabButton(
                onClick = { onEvent(BrowserTabEvent.NewTab) }
            )

            if (menuButtonEnabled) {
                Box(contentAlignment = Alignment.TopStart) {
                    // Each press toggles the popup open or closed.
                    BrowserMenuButton(
                        onClick = { menuVisible = !menuVisible }
                    )

                    if (menuVisible) {
                        BrowserMenuPopup(
                            onDismiss = { menuVisible = false }
                        )
                    }
                }
            }
        }
    }
}
