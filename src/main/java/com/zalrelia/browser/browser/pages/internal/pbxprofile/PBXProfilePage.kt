package com.zalrelia.browser.browser.pages.internal.pbxprofile

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarItem

/**
 * pbx://profile stands for the SM profile page: it opens that address in this tab.
 */
@Composable
fun PBXProfilePage(
    context: BrowserPageContext
) {
    val url = BrowserBottomBarItem.SM_PROFILE.url
    LaunchedEffect(context.tab.id) {
        if (url != null) BrowserManager.openExternalUrl(context.tab.id, url)
    }
    Text("Opening profile…", modifier = Modifier.fillMaxSize().padding(16.dp))
}
