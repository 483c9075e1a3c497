package com.zalrelia.browser.browser.pages.internal.downloads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.pages.BrowserPageContext

/**
 * Nothing in the app records downloads yet, so the list is always empty.
 */
@Composable
fun BrowserDownloadsPage(
    context: BrowserPageContext
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Downloads", style = MaterialTheme.typography.headlineMedium)
        Text("No downloads yet")
    }
}
