package com.zalrelia.browser.browser.pages.internal.newtab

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
import com.zalrelia.browser.browser.pages.internal.aboutblank.BrowserAboutBlankPinnedView

@Composable
fun BrowserNewTabPage(
    context: BrowserPageContext
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("New Tab", style = MaterialTheme.typography.headlineMedium)
        BrowserAboutBlankPinnedView(context)
    }
}
