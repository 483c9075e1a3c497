/*
 * Lays out the WebView update prompt as one centered column: a title and explanation, the current
 * version and provider from info, an optional message, and two full-width buttons. It keeps no
 * state of its own. Everything it shows comes from its parameters, and each button only forwards
 * its click to the matching callback.
 */
package com.zalrelia.browser.ui.screens.webviewupdate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.browser.webview.WebViewVersionManager

@Composable
fun WebViewUpdateScreen(
    info: WebViewVersionManager.Info,
    message: String?,
    onUpdate: () -> Unit,
    onContinue: () -> Unit
) {
    // Center arrangement places the whole group in the middle of the screen, and the padding keeps
    // 24dp at the sides and 32dp at the top and bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "Update Android WebView",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )

        Spacer(Modifier.height(16.dp))

        Text(
            text = "PBX Browser uses Android WebView to provide its Chromium browser engine. " +
                "Updating WebView can improve browser compatibility, security, and web features.",
            style = MaterialTheme.typography.bodyLarge
        )

        Spacer(Modifier.height(24.dp))

        // A null versionName or packageName shows as Unknown rather than as the text null.
        Text(
            text = "Current version: ${info.versionName ?: "Unknown"}",
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = "Provider: ${info.packageName ?: "Unknown"}",
            style = MaterialTheme.typography.bodyMedium
        )

        // When message is null, both its 16dp spacer and its text are left out, so no empty gap
        // remains above the buttons.
        if (message != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        Spacer(Modifier.height(32.dp))

        // Only forwards the click to onUpdate, and what follows, such as any message, is up to the
        // caller.
        Button(
            onClick = onUpdate,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Update WebView")
        }

        Spacer(Modifier.height(12.dp))

        // "Continue", as the update message asks: it calls onContinue, and the caller decides what
        // continuing means.
        OutlinedButton(
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Continue")
        }
    }
}
