package com.zalrelia.browser.browser.pages.internal.aboutblank

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.pages.BrowserPageContext

@Composable
fun BrowserAboutBlankPage(
    context: BrowserPageContext
) {
    Box(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        BrowserAboutBlankPinnedView(context)
    }
}
