/*
 * Keeps fixed Compose slot lambdas as vals of a singleton object, so each is allocated once when
 * the object initializes rather than on every recomposition. The receiver type of each lambda
 * decides where it fits: LazyItemScope ones are lazy list items, RowScope ones are button
 * contents, the ColumnScope one is a Card body, and receiver-less ones suit plain () -> Unit slots
 * such as dialog texts and icons.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas of the Browser Automation page that capture no state and are
 * therefore created once and shared: headers, button labels, the empty-packages card,
 * dialog texts and icons.
 */
internal object AutomationPageSlots {

    /** Page header: title and subtitle. */
    val automationHeader: @Composable LazyItemScope.() -> Unit = {
        Column {
            // MaterialTheme.typography is read during composition rather than when the lambda is
            // created, so the shared lambda still follows whatever theme is in effect where it is
            // placed.
            Text("Automation", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(4.dp))
            Text("Manage your browser automations", style = MaterialTheme.typography.bodyMedium)
        }
    }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, which lay their
     * content out in a Row.
     */
    val buildScriptButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Build Script")
    }

    val importScriptButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Import Script")
    }

    val activeAutomationTitle: @Composable LazyItemScope.() -> Unit = {
        Text("Active Automation", style = MaterialTheme.typography.titleMedium)
    }

    val stopButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Stop")
    }

    val startButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Start")
    }

    val installedPackagesTitle: @Composable LazyItemScope.() -> Unit = {
        Text("Installed Packages", style = MaterialTheme.typography.titleMedium)
    }

    /** Content of the card shown when no package is installed. */
    val noPackagesCardContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("No automation packages installed", style = MaterialTheme.typography.bodyLarge)
        }
    }

    /**
     * Passes noPackagesCardContent as the Card's ColumnScope content, so its 16 dp padding applies
     * inside the card's shape, not around it.
     */
    val noPackagesCard: @Composable LazyItemScope.() -> Unit = {
        Card(modifier = Modifier.fillMaxWidth(), content = noPackagesCardContent)
    }

    val uninstallButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Uninstall")
    }

    /**
     * The text is the same as logoutCancelButtonLabel, but it is kept as a separate value, so
     * either dialog's cancel label can change without affecting the other.
     */
    val uninstallCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Has no receiver, so it can fill any slot typed () -> Unit.
     */
    val uninstallDialogTitle: @Composable () -> Unit = {
        Text("Uninstall Automation?")
    }

    val logoutButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Logout")
    }

    val logoutCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val logoutDialogText: @Composable () -> Unit = {
        Text("This will sign out this automation. Its session ID and device ID will remain unchanged.")
    }

    /**
     * The contentDescription gives accessibility services a label, since an icon on its own shows
     * no visible text.
     */
    val editIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = "Edit")
    }

    val exportIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.FileUpload, contentDescription = "Export")
    }

    val logoutIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Logout, contentDescription = "Logout")
    }

    val uninstallIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, contentDescription = "Uninstall")
    }
}
