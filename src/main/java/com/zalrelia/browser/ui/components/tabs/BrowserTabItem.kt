/*
 * Declares the per-tab state and events of the tab strip, along with its small composables: a tab
 * chip, the new-tab and menu buttons, and the internal-pages popup. A tab chip only emits Select
 * or Close with the tab's id and leaves the tab list to the caller. The popup works differently:
 * it reads the active tab from BrowserManager and navigates it through BrowserRouter itself. It
 * reuses the sidebar's link list, so both show the same pages in the same order.
 */
package com.zalrelia.browser.ui.components.tabs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.ui.components.sidebar.browserInternalLinks

data class BrowserTabUiState(
    val id: String,
    val title: String,
    val isSelected: Boolean
)

sealed class BrowserTabEvent {
    object NewTab : BrowserTabEvent()
    data class Select(val id: String) : BrowserTabEvent()
    data class Close(val id: String) : BrowserTabEvent()
}

/**
 * One tab of the strip: a click selects it, its close button closes it.
 */
@Composable
fun BrowserTabItem(
    tab: BrowserTabUiState,
    onEvent: (BrowserTabEvent) -> Unit
) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = if (tab.isSelected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        }
    ) {
        // widthIn caps a chip at 180dp. clickable comes before padding, so the whole chip, the
        // 10dp start inset included, takes the select click.
        Row(
            modifier = Modifier
                .widthIn(max = 180.dp)
                .clickable { onEvent(BrowserTabEvent.Select(tab.id)) }
                .padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight with fill = false lets a short title keep its own width while a long one
            // shrinks and ends in an ellipsis. The longest a title can be is 138dp: 180 minus the
            // 10dp inset and the 32dp close button.
            Text(
                text = tab.title,
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The close button sits inside the clickable row, but it handles its own press, so
            // closing a tab does not also select it.
            IconButton(
                onClick = { onEvent(BrowserTabEvent.Close(tab.id)) },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close tab",
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}

@Composable
fun BrowserTabButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(imageVector = Icons.Default.Add, contentDescription = "New tab")
    }
}

@Composable
fun BrowserMenuButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(imageVector = Icons.Default.MoreVert, contentDescription = "Menu")
    }
}

/**
 * The menu of internal pages; a choice opens in the active tab and closes the menu.
 */
@Composable
fun BrowserMenuPopup(onDismiss: () -> Unit) {
    // expanded is fixed at true. The popup appears when it is composed and disappears when the
    // caller stops composing it after onDismiss.
    DropdownMenu(
        expanded = true,
        onDismissRequest = onDismiss
    ) {
        // With no active tab, a choice navigates nowhere, but the menu still closes.
        browserInternalLinks.forEach { link ->
            DropdownMenuItem(
                text = { Text(link.title) },
                onClick = {
                    BrowserManager.activeTab?.let { tab -> BrowserRouter.navigate(tab.id, link.route) }
                    onDismiss()
                }
            )
        }
    }
}
