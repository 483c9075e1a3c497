package com.zalrelia.browser.browser.pages.internal.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext

/**
 * The tab's back/forward list as its WebView holds it; a tap opens the entry in this tab.
 */
@Composable
fun BrowserHistoryPage(
    context: BrowserPageContext
) {
    val list = context.tab.session.runtime.currentWebView()?.copyBackForwardList()
    val entries = if (list == null) emptyList() else (0 until list.size).map { list.getItemAtIndex(it) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text("History", style = MaterialTheme.typography.headlineMedium) }
        if (entries.isEmpty()) {
            item { Text("No history") }
        }
        items(entries) { entry ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { BrowserRouter.navigate(context.tab.id, entry.url) }
            ) {
                Text(entry.title.orEmpty().ifBlank { entry.url }, style = MaterialTheme.typography.bodyLarge)
                Text(entry.url, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
