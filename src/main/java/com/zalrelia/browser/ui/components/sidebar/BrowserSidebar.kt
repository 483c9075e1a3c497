/*
 * Declares the sidebar's state, events and widths, the shared list of internal pages, and the
 * composable that draws them as a column of rows. The caller holds BrowserSidebarState and handles
 * each event. The composable itself reads only expanded and sends only Toggle. A click on a link
 * does not go out as an event: it calls BrowserRouter directly with the id of the page's tab. The
 * same link list also fills the tab strip's menu, so an entry added here shows up in both places.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.menu.BrowserRoutes
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext

data class BrowserSidebarState(
    val visible: Boolean = true,
    val expanded: Boolean = false
)

sealed class BrowserSidebarEvent {
    /**
     * Flips expanded; sent by the menu button at the top of the sidebar.
     */
    object Toggle : BrowserSidebarEvent()
    object ToggleVisibility : BrowserSidebarEvent()
}

/**
 * The sidebar's width switches between these two values. 56dp fits a 24dp Material icon plus the
 * 16dp padding each row has on both sides, so the collapsed rows lose nothing but their titles.
 */
object BrowserSidebarDefaults {
    val expandedWidth = 200.dp
    val collapsedWidth = 56.dp
}

/**
 * An internal page the sidebar and the tab strip's menu link to.
 */
internal class BrowserInternalLink(val title: String, val route: String, val icon: ImageVector)

/**
 * Entry order here is the order of the rows in the sidebar and of the items in the tab strip's
 * menu. Each route is a constant from BrowserRoutes.
 */
internal val browserInternalLinks = listOf(
    BrowserInternalLink("New Tab", BrowserRoutes.NEW_TAB, Icons.Default.Home),
    BrowserInternalLink("Automation", BrowserRoutes.AUTOMATION, Icons.Default.PlayArrow),
    BrowserInternalLink("Script Builder", BrowserRoutes.SCRIPT_BUILDER, Icons.Default.Edit),
    BrowserInternalLink("History", BrowserRoutes.HISTORY, Icons.Default.DateRange),
    BrowserInternalLink("Downloads", BrowserRoutes.DOWNLOADS, Icons.Default.List),
    BrowserInternalLink("Bookmarks", BrowserRoutes.BOOKMARKS, Icons.Default.Star),
    BrowserInternalLink("Settings", BrowserRoutes.SETTINGS, Icons.Default.Settings),
    BrowserInternalLink("Developer", BrowserRoutes.DEVELOPER, Icons.Default.Build),
    BrowserInternalLink("Profile", BrowserRoutes.PROFILE, Icons.Default.Person),
    BrowserInternalLink("About", BrowserRoutes.ABOUT, Icons.Default.Info)
)

/**
 * Links to the internal pages, opened in this page's tab. Collapsed it shows only icons; expanded
 * it adds their titles. The top button sends Toggle; the caller owns the state.
 */
@Composable
fun BrowserSidebar(
    context: BrowserPageContext,
    state: BrowserSidebarState,
    onEvent: (BrowserSidebarEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    /**
     * The width is set directly rather than animated, so toggling jumps from 56dp to 200dp in a
     * single frame.
     */
    Surface(
        modifier = modifier
            .width(if (state.expanded) BrowserSidebarDefaults.expandedWidth else BrowserSidebarDefaults.collapsedWidth)
            .fillMaxHeight(),
        tonalElevation = 3.dp
    ) {
        // Top padding only: each row adds its own 16dp on every side.
        Column(modifier = Modifier.padding(top = 8.dp)) {
            IconButton(onClick = { onEvent(BrowserSidebarEvent.Toggle) }) {
                Icon(
                    imageVector = Icons.Default.Menu,
                    contentDescription = if (state.expanded) "Collapse sidebar" else "Expand sidebar"
                )
            }
            // Navigates by context.tab.id, so a link replaces the page in the tab that shows this
            // sidebar. The menu popup instead uses whichever tab is active.
            browserInternalLinks.forEach { link ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { BrowserRouter.navigate(context.tab.id, link.route) }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Collapsed rows keep the title as the icon's contentDescription, so screen
                    // readers still get each page's name.
                    Icon(imageVector = link.icon, contentDescription = link.title)
                    if (state.expanded) {
                        // Kept to one line with an ellipsis. At 200dp, a title longer than the
                        // space left after the icon and its 16dp start padding is cut.
                        Text(
                            text = link.title,
                            modifier = Modifier.padding(start = 16.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
