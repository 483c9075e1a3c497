@file:JvmName("MainActivityKt")

package com.zalrelia.browser

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.zalrelia.browser.browser.webview.WebViewVersionManager
import com.zalrelia.browser.ui.screens.BrowserScreen
import com.zalrelia.browser.ui.screens.webviewupdate.WebViewUpdateRoute

@Composable
fun PBXApp(smAutomationBuild: Boolean) {
    val context = LocalContext.current
    // Null when the context is not an Activity; continuing from the update screen then does nothing.
    val activity = context as? Activity

    // Gate the entire browser UI behind a WebView version check,
    // evaluated once on first composition.
    val versionInfo = remember { WebViewVersionManager.check(context) }

    // Only UPDATE_REQUIRED and UNAVAILABLE keep the browser closed.
    when (versionInfo.status) {
        WebViewVersionManager.Status.SUPPORTED -> {
            BrowserScreen(smAutomationBuild = smAutomationBuild)
        }
        WebViewVersionManager.Status.UPDATE_RECOMMENDED -> {
            // Outdated but still usable: open the browser as usual.
            BrowserScreen(smAutomationBuild = smAutomationBuild)
        }
        WebViewVersionManager.Status.UPDATE_REQUIRED,
        WebViewVersionManager.Status.UNAVAILABLE -> {
            // Continuing once WebView is supported finishes the activity instead of opening the
            // browser. The lambda is remembered per activity, so it stays the same across
            // recompositions.
            WebViewUpdateRoute(
                context = context,
                info = versionInfo,
                onContinue = remember(activity) { { activity?.finish() } },
            )
        }
    }
}
