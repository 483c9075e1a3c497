package com.zalrelia.browser.browser.pages.internal.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.config.PbxSmAutomationAppConfig
import com.zalrelia.browser.browser.features.BrowserFeatureRepository
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext

/**
 * Settings: the root lists the subpages; a subpage (the router puts its url in the internal
 * page) switches its features, saved by BrowserFeatureRepository.
 */
@Composable
fun BrowserSettingsInternalPage(
    context: BrowserPageContext
) {
    val localContext = LocalContext.current
    val repository = remember(localContext) {
        BrowserFeatureRepository(localContext.applicationContext, PbxSmAutomationAppConfig.IS_SM_AUTOMATION_APP)
    }
    val settings by repository.settings.collectAsState()
    val subpage = BrowserSettingsPageManager.subpages.firstOrNull {
        it.url == context.tab.internalPage?.url
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(subpage?.title ?: "Settings", style = MaterialTheme.typography.headlineMedium)

        if (subpage == null) {
            BrowserSettingsPageManager.subpages.forEach { page ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { BrowserRouter.navigate(context.tab.id, page.url) }
                ) {
                    Text(page.title, modifier = Modifier.padding(16.dp))
                }
            }
        } else {
            subpage.features.forEach { feature ->
                // The whole row is the switch, so the feature name is its label.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(
                            value = settings.isEnabled(feature),
                            role = Role.Switch,
                            onValueChange = { repository.setEnabled(feature, it) }
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(feature.displayName, modifier = Modifier.weight(1f))
                    Switch(checked = settings.isEnabled(feature), onCheckedChange = null)
                }
            }
        }
    }
}
