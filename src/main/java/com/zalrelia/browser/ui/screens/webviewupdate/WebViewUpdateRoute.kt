/*
 * Shows the WebView update screen and holds its state: the version info on display and an optional
 * message, both kept in remembered Compose state. Update tries to open the update page and sets a
 * message based on the outcome. The screen's Continue button runs a fresh check, refreshes the
 * shown info and calls onContinue only when the status is SUPPORTED.
 */
package com.zalrelia.browser.ui.screens.webviewupdate

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf

import com.zalrelia.browser.browser.webview.WebViewVersionManager

@Composable
fun WebViewUpdateRoute(
    context: Context,
    info: WebViewVersionManager.Info,
    onContinue: () -> Unit
) {
    // Keyed on context, so the remembered lambdas below capture the application context instead of
    // the passed one.
    val appContext = remember(context) { context.applicationContext }
    // Seeded once from info with no key, so a later info argument is ignored and only onCheck
    // replaces this value.
    val currentInfo = remember { mutableStateOf(info) }
    // Null means no message, and the screen then leaves the message text out.
    val message = remember { mutableStateOf<String?>(null) }

    val onUpdate = remember(appContext) {
        {
            val opened = WebViewVersionManager.openUpdatePage(appContext)

            if (!opened) {
                message.value =
                    "Unable to open the WebView update page. Please open Google Play Store and " +
                        "update Android System WebView manually."
            } else {
                message.value =
                    "Please update Android WebView, then return to PBX Browser and press Continue."
            }
        }
    }

    // Re-checks the installed WebView and only proceeds once it is supported.
    val onCheck = remember(appContext, onContinue) {
        {
            val latest = WebViewVersionManager.check(appContext)
            // Stored even when the status is unsupported, so the screen shows the newly read
            // version and provider.
            currentInfo.value = latest

            if (latest.status == WebViewVersionManager.Status.SUPPORTED) {
                message.value = null
                onContinue()
            } else {
                // The else branch covers any status other than the two named ones.
                message.value = when (latest.status) {
                    WebViewVersionManager.Status.UPDATE_REQUIRED ->
                        "WebView is still outdated. Please update Android WebView to version " +
                            "${WebViewVersionManager.MIN_SUPPORTED_MAJOR_VERSION} or newer."

                    WebViewVersionManager.Status.UNAVAILABLE ->
                        "Android WebView is unavailable. Please install or enable a supported WebView provider."

                    else -> "WebView is not ready yet."
                }
            }
        }
    }

    // Continue is wired to onCheck rather than onContinue, so leaving the screen always goes
    // through a new check.
    WebViewUpdateScreen(
        info = currentInfo.value,
        message = message.value,
        onUpdate = onUpdate,
        onContinue = onCheck
    )
}
