package com.zalrelia.browser.browser.pages.internal.automation.automationdetails

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsBrowserAutomationDetailsPageKt {

    // ── Back icons ────────────────────────────────────────────────────────────

    @JvmField
    val lambda1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * Same icon and label as lambda1, but this is a separate instance, so the two back buttons do
     * not share one object.
     */
    @JvmField
    val lambda2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Back"
        )
    }

    // ── Scrollable lazy sections ──────────────────────────────────────────────

    @JvmField
    val lambda3: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Script Information")
    }

    @JvmField
    val lambda4: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Automation Status")
    }

    @JvmField
    val lambda5: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Script Control")
    }

    /**
     * The icon has a null content description because the Text beside it carries the label, so a
     * screen reader announces the action once. The 8 dp spacer separates the icon from the label.
     */
    @JvmField
    val lambda6: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PlayArrow,
            contentDescription = null
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(text = "Start Automation")
    }

    /**
     * Unlike the start button, stop shows only a label, with no icon or spacer.
     */
    @JvmField
    val lambda7: @Composable RowScope.() -> Unit = {
        Text(text = "Stop Automation")
    }

    @JvmField
    val lambda8: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Files & Storage")
    }

    /**
     * The inner Column exists because the Card's own ColumnScope adds no padding or spacing. It
     * adds a 16 dp inset and 12 dp between rows.
     */
    @JvmField
    val lambda9: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            AutomationStorageRow(
                icon = Icons.Outlined.Folder,
                title = "Assets",
                description = "Files included with this automation."
            )

            AutomationStorageRow(
                icon = Icons.Outlined.Storage,
                title = "Saved Files",
                description = "Files intentionally saved by the automation."
            )

            AutomationStorageRow(
                icon = Icons.Outlined.Download,
                title = "Temporary Files",
                description = "Downloaded and generated automation files."
            )
        }
    }

    /**
     * lambda9 is read when the card is composed, not when this object is initialized, so the
     * declaration order of the two fields does not matter.
     */
    @JvmField
    val lambda10: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = lambda9
        )
    }

    @JvmField
    val lambda11: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Logs")
    }

    @JvmField
    val lambda12: @Composable RowScope.() -> Unit = {
        Text(text = "View Logs")
    }

    /**
     * Same icon, spacer and label layout as lambda6. The DeleteOutline icon is reused by lambda20.
     */
    @JvmField
    val lambda13: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = null
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(text = "Clear Logs")
    }

    @JvmField
    val lambda14: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            AutomationStorageRow(
                icon = Icons.Outlined.History,
                title = "Execution Logs",
                description = "View automation execution history."
            )

            // The buttons fill the padded width, so each one ends 16 dp from the card edge.
            OutlinedButton(
                onClick = { },
                modifier = Modifier.fillMaxWidth(),
                content = lambda12
            )

            OutlinedButton(
                onClick = { },
                modifier = Modifier.fillMaxWidth(),
                content = lambda13
            )
        }
    }

    @JvmField
    val lambda15: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = lambda14
        )
    }

    @JvmField
    val lambda16: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Session")
    }

    @JvmField
    val lambda17: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Logout,
            contentDescription = null
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(text = "Logout")
    }

    @JvmField
    val lambda18: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Package Information")
    }

    @JvmField
    val lambda19: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Danger Zone")
    }

    /**
     * The null description and 8 dp gap follow lambda6.
     */
    @JvmField
    val lambda20: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = null
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(text = "Uninstall Automation")
    }

    @JvmField
    val lambda21: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            Text(
                text = "Uninstall this automation from PBX Browser.",
                style = MaterialTheme.typography.bodyMedium
            )

            OutlinedButton(
                onClick = { },
                modifier = Modifier.fillMaxWidth(),
                content = lambda20
            )
        }
    }

    @JvmField
    val lambda22: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = lambda21
        )
    }

    /**
     * This trailing 20 dp item keeps the last card from sitting flush against the bottom of the
     * list.
     */
    @JvmField
    val lambda23: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(20.dp)
        )
    }

    // ── Dialog buttons / description ──────────────────────────────────────────

    @JvmField
    val lambda24: @Composable RowScope.() -> Unit = {
        Text("Logout")
    }

    /**
     * Cancel label for the dialog. It pairs with lambda24's "Logout" confirm label, which is a
     * separate instance from lambda17's session button.
     */
    @JvmField
    val lambda25: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    @JvmField
    val lambda26: @Composable () -> Unit = {
        Text(
            text = "This will sign out this automation. Its session ID and device ID will remain unchanged."
        )
    }

}
