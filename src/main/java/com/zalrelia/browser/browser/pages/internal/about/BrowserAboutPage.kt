package com.zalrelia.browser.browser.pages.internal.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.BuildConfig
import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.browser.webview.WebViewVersionManager

@Composable
fun BrowserAboutPage(
    context: BrowserPageContext
) {
    val localContext = LocalContext.current
    val webView = remember { WebViewVersionManager.check(localContext) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("About PBX Browser", style = MaterialTheme.typography.headlineMedium)
        Text("Version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        Text("Flavor: ${BuildConfig.FLAVOR}")
        Text("WebView provider: ${webView.packageName ?: "Unavailable"}")
        Text("WebView version: ${webView.versionName ?: "Unknown"}")
    }
}
