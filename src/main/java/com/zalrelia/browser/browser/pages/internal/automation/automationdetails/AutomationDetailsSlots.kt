/*
 * Supplies the fixed UI pieces of the automation details screen as lambda values on a singleton,
 * so each piece is built once, when the object is first accessed, and the same instance is handed
 * out on every use. Each value's receiver type shows which slot it fits: LazyItemScope for lazy
 * list items, RowScope for button content, ColumnScope for Card content, and no receiver for icon
 * and dialog text slots. Cards are built by nesting: a card value passes a content value, and that
 * content value passes button label values. Every one of these references is read only when the
 * lambda runs during composition, never while the object is being initialized.
 */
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

/**
 * Composable lambdas of the automation details page that capture no state and are therefore
 * created once and shared: back icons, section titles, button contents, the static cards and the
 * logout dialog texts.
 */
internal object AutomationDetailsSlots {

    // ── Back icons ────────────────────────────────────────────────────────────

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * Same icon and label as backIcon, but this is a separate instance, so the two back buttons do
     * not share one object.
     */
    val notFoundBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Back"
        )
    }

    // ── Scrollable lazy sections ──────────────────────────────────────────────

    val scriptInformationTitle: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Script Information")
    }

    /**
     * Like every title value here, this forwards a fixed string to AutomationDetailsSectionTitle,
     * and its LazyItemScope receiver lets it be passed directly as a lazy list item.
     */
    val automationStatusTitle: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Automation Status")
    }

    /**
     * It reads no state, so the single shared instance always renders the same title.
     */
    val scriptControlTitle: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Script Control")
    }

    /**
     * The icon has a null contentDescription, so only the Text label describes this button. The 8
     * dp spacer sets the horizontal gap between the icon and the label inside the button's row.
     */
    val startAutomationButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PlayArrow,
            contentDescription = null
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(text = "Start Automation")
    }

    /**
     * Unlike the start content, this is a label only, with no icon or spacer.
     */
    val stopAutomationButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Stop Automation")
    }

    /**
     * This is a fixed title, ordered before filesAndStorageCard in this object.
     */
    val filesAndStorageTitle: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Files & Storage")
    }

    /**
     * Card runs this lambda as its ColumnScope content. The inner Column adds 16 dp of padding on
     * every side and puts 12 dp between children, so the three rows below are separated by two 12
     * dp gaps.
     */
    val filesAndStorageCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            // Each row gets only an icon, a title and a description, and no click handler is
            // passed.
            AutomationStorageRow(
                icon = Icons.Outlined.Folder,
                title = "Assets",
                description = "Files included with this automation."
            )

            // The rows stack in source order, so this row sits between Assets and Temporary Files.
            AutomationStorageRow(
                icon = Icons.Outlined.Storage,
                title = "Saved Files",
                description = "Files intentionally saved by the automation."
            )

            // This is the last row, so the Column adds no spacing after it.
            AutomationStorageRow(
                icon = Icons.Outlined.Download,
                title = "Temporary Files",
                description = "Downloaded and generated automation files."
            )
        }
    }

    /**
     * filesAndStorageCardContent is read when the card is composed, not when this object is initialized, so the
     * declaration order of the two fields does not matter.
     */
    val filesAndStorageCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = filesAndStorageCardContent
        )
    }

    /**
     * This title is a separate value from logsCard, so a caller places the two as separate lazy
     * items.
     */
    val logsTitle: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Logs")
    }

    /**
     * This is a plain label with no icon, unlike the clear logs content.
     */
    val viewLogsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "View Logs")
    }

    /**
     * Same icon, spacer and label layout as startAutomationButtonContent. The DeleteOutline icon is reused by uninstallButtonContent.
     */
    val clearLogsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = null
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(text = "Clear Logs")
    }

    /**
     * It uses the same 16 dp padding and 12 dp spacing as the storage card, but here one row is
     * followed by two full-width outlined buttons.
     */
    val logsCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            // The History icon row reuses the storage row composable for the logs heading.
            AutomationStorageRow(
                icon = Icons.Outlined.History,
                title = "Execution Logs",
                description = "View automation execution history."
            )

            // The label comes from viewLogsButtonLabel, which is read when this button composes.
            OutlinedButton(
                onClick = { },
                modifier = Modifier.fillMaxWidth(),
                content = viewLogsButtonLabel
            )

            // clearLogsButtonContent supplies both the icon and the text for this button.
            OutlinedButton(
                onClick = { },
                modifier = Modifier.fillMaxWidth(),
                content = clearLogsButtonContent
            )
        }
    }

    /**
     * This wraps logsCardContent in a full-width Card. As with filesAndStorageCard, the content
     * reference is only read at composition time.
     */
    val logsCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = logsCardContent
        )
    }

    /**
     * This is a fixed title for the session section.
     */
    val sessionTitle: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Session")
    }

    /**
     * It follows the icon, 8 dp spacer and text layout of the other action button contents.
     */
    val logoutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Logout,
            contentDescription = null
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(text = "Logout")
    }

    /**
     * This is a fixed title, and no card in this object goes with it.
     */
    val packageInformationTitle: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Package Information")
    }

    /**
     * This is a fixed title, and dangerZoneCard holds the content of its section.
     */
    val dangerZoneTitle: @Composable LazyItemScope.() -> Unit = {
        AutomationDetailsSectionTitle("Danger Zone")
    }

    /**
     * The null description and 8 dp gap follow startAutomationButtonContent.
     */
    val uninstallButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = null
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(text = "Uninstall Automation")
    }

    /**
     * This card puts one bodyMedium text line above a full-width uninstall button, with the same
     * 16 dp padding and 12 dp spacing as the other cards.
     */
    val dangerZoneCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            // The style is read from MaterialTheme while composing, so the text follows the
            // typography of the theme in effect.
            Text(
                text = "Uninstall this automation from PBX Browser.",
                style = MaterialTheme.typography.bodyMedium
            )

            // fillMaxWidth stretches the button across the padded column width, the same width as
            // the text above it.
            OutlinedButton(
                onClick = { },
                modifier = Modifier.fillMaxWidth(),
                content = uninstallButtonContent
            )
        }
    }

    /**
     * This is a full-width Card around dangerZoneCardContent, built the same way as the other two
     * cards.
     */
    val dangerZoneCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = dangerZoneCardContent
        )
    }

    /**
     * It draws nothing and adds 20 dp of vertical space as a single lazy list item.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(20.dp)
        )
    }

    // ── Dialog buttons / description ──────────────────────────────────────────

    val logoutDialogConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Logout")
    }

    /**
     * Cancel label for the dialog. It pairs with logoutDialogConfirmLabel's "Logout" confirm label, which is a
     * separate instance from logoutButtonContent's session button.
     */
    val logoutDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Unlike the dialog labels, this has no RowScope receiver, so it fits a slot that takes a
     * plain composable lambda.
     */
    val logoutDialogText: @Composable () -> Unit = {
        Text(
            text = "This will sign out this automation. Its session ID and device ID will remain unchanged."
        )
    }

}
