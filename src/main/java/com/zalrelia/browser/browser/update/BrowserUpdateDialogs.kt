package com.zalrelia.browser.browser.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The update is required, so none of the three dialogs can be dismissed; each ends only when the
 * update state moves on.
 */
@Composable
fun BrowserUpdateDialog(
    response: BrowserUpdateResponse,
    onUpdate: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text(text = "Update required") },
        text = { Text(text = "PBX Browser ${response.versionName} is available. Update to continue.") },
        confirmButton = {
            TextButton(onClick = onUpdate) {
                Text(text = "Update")
            }
        }
    )
}

@Composable
fun BrowserUpdateDownloadDialog(
    progress: Int
) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text(text = "Downloading update") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth()
                )
                Text(text = "$progress%")
            }
        },
        confirmButton = {}
    )
}

@Composable
fun BrowserUpdateInstallDialog(
    onInstall: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text(text = "Update downloaded") },
        text = { Text(text = "Install the update to continue.") },
        confirmButton = {
            TextButton(onClick = onInstall) {
                Text(text = "Install")
            }
        }
    )
}
