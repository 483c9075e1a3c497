/*
 * Builds a scrollable developer screen for one browser tab that combines feature switches with
 * read-only snapshots of the tab's runtime, page, WebView and WebView settings. Each switch shows
 * one field of the repository's collected settings, and its callback hands the matching
 * BrowserFeature and the new boolean to repository.setEnabled. Switches keep no state of their
 * own, so a toggle shows a new position only after the settings state emits an updated value. The
 * tab, runtime, WebView and settings are read once per composition, so the diagnostic values
 * refresh only when something recomposes this page. Three private helpers lay out the sections,
 * the label/value pairs and the switch rows.
 */
package com.zalrelia.browser.browser.pages.internal.developer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.config.PbxSmAutomationAppConfig
import com.zalrelia.browser.browser.features.BrowserFeature
import com.zalrelia.browser.browser.features.BrowserFeatureRepository
import com.zalrelia.browser.browser.pages.BrowserPageContext

/**
 * Renders the whole page for the tab held in context, top to bottom: the feature configuration
 * card, the runtime, page, WebView, WebView settings and user agent cards, and an actions card
 * with a reload button.
 */
@Composable
fun BrowserDeveloperPage(
    context: BrowserPageContext
) {
    val tab = context.tab

    val runtime = tab.session.runtime

    // currentWebView() can return null, so every value derived from it below uses safe calls and
    // falls back to "N/A" instead of throwing.
    val webView = runtime.currentWebView()

    // Null whenever webView is null, which gives the settings-based rows the same "N/A" fallback.
    val settings = webView?.settings

    val localContext = LocalContext.current

    // remember keyed on localContext builds the repository once per context instead of on every
    // recomposition; a different context gives a fresh repository. The application context is
    // passed in, not the composition's own context.
    val repository = remember(localContext) {
        BrowserFeatureRepository(localContext.applicationContext, PbxSmAutomationAppConfig.IS_SM_AUTOMATION_APP)
    }

    // collectAsState needs a StateFlow here because no initial value is supplied. Reading .value
    // during composition subscribes this page, so each new settings value recomposes it and moves
    // the switches.
    val featureSettings = repository.settings.collectAsState().value

    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled content
    // and scrolls with it. With the order reversed, the padding would stay fixed around the
    // viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "PBX Browser Developer",
            style = MaterialTheme.typography.headlineMedium
        )

        Text(
            text = "Browser runtime and feature configuration",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Every switch in this card follows one pattern: checked reads a field of featureSettings,
        // and onCheckedChange passes the matching BrowserFeature plus the new value to setEnabled.
        // Adding a feature means adding both halves.
        DeveloperSection(
            title = "Feature Configuration"
        ) {
            Text(
                text = "Enable or disable PBX Browser features. Changes are saved immediately.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Text(
                text = "Global UI",
                style = MaterialTheme.typography.titleSmall
            )

            // The switch is controlled: if setEnabled does not lead to a new settings value with
            // addressBarEnabled changed, the switch keeps showing the old position.
            DeveloperFeatureSwitch(
                title = "Address Bar",
                description = "Show the browser address bar including navigation controls.",
                checked = featureSettings.addressBarEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.ADDRESS_BAR,
                        it
                    )
                }
            )

            DeveloperFeatureSwitch(
                title = "Sidebar",
                description = "Show the PBX Browser sidebar.",
                checked = featureSettings.sidebarEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.SIDEBAR,
                        it
                    )
                }
            )

            DeveloperFeatureSwitch(
                title = "Menu Button",
                description = "Show the browser three-dot menu button.",
                checked = featureSettings.menuButtonEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.MENU_BUTTON,
                        it
                    )
                }
            )

            Text(
                text = "Bottom Bar",
                style = MaterialTheme.typography.titleSmall
            )

            Text(
                text = "Each bottom-bar item can be enabled or disabled independently.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // The bottom-bar switches map bottomBar*Enabled fields to their BrowserFeature
            // constants one to one. For example, bottomBarAutomationEnabled pairs with AUTOMATION.
            DeveloperFeatureSwitch(
                title = "Automation",
                description = "Show Automation in the bottom bar.",
                checked = featureSettings.bottomBarAutomationEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.AUTOMATION,
                        it
                    )
                }
            )

            DeveloperFeatureSwitch(
                title = "SM Dashboard",
                description = "Show SM Dashboard in the bottom bar.",
                checked = featureSettings.bottomBarSmDashboardEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.SM_DASHBOARD,
                        it
                    )
                }
            )
            
            // This row sits under the Bottom Bar heading. Its field is bottomBarSmProfileEnabled
            // and its feature is SM_PROFILE.
            DeveloperFeatureSwitch(
                title = "Profile",
                description = "Show Profile in the SM navigation.",
                checked = featureSettings.bottomBarSmProfileEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.SM_PROFILE,
                        it
                    )
                }
            )
            
            DeveloperFeatureSwitch(
                title = "Chat",
                description = "Show Chat in the bottom bar.",
                checked = featureSettings.bottomBarChatEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.CHAT,
                        it
                    )
                }
            )
            
            DeveloperFeatureSwitch(
                title = "SMM Panel",
                description = "Show SMM Panel in the bottom bar.",
                checked = featureSettings.bottomBarSmmPanelEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.SMM_PANEL,
                        it
                    )
                }
            )
            
            DeveloperFeatureSwitch(
                title = "Shopping",
                description = "Show Shopping in the bottom bar.",
                checked = featureSettings.bottomBarShoppingEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.SHOPPING,
                        it
                    )
                }
            )
            
            DeveloperFeatureSwitch(
                title = "Crypto Miner",
                description = "Show Crypto Miner in the bottom bar.",
                checked = featureSettings.bottomBarCryptoMinerEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.CRYPTO_MINER,
                        it
                    )
                }
            )

            Text(
                text = "SM Automation Shortcuts",
                style = MaterialTheme.typography.titleSmall
            )

            Text(
                text = "Control the individual PBX SM Automation navigation shortcuts.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            // Each shortcut pairs a bottomBarSm*Enabled field with the SM_* feature of the same
            // suffix. For example, bottomBarSmPromotionsEnabled pairs with SM_PROMOTIONS.
            DeveloperFeatureSwitch(
                title = "Promotions",
                description = "Show Promotions in the SM navigation.",
                checked = featureSettings.bottomBarSmPromotionsEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.SM_PROMOTIONS,
                        it
                    )
                }
            )
            
            DeveloperFeatureSwitch(
                title = "Daily Task",
                description = "Show Daily Task in the SM navigation.",
                checked = featureSettings.bottomBarSmDailyTaskEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.SM_DAILY_TASK,
                        it
                    )
                }
            )
            
            DeveloperFeatureSwitch(
                title = "Refer",
                description = "Show Refer in the SM navigation.",
                checked = featureSettings.bottomBarSmReferEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.SM_REFER,
                        it
                    )
                }
            )
            
            DeveloperFeatureSwitch(
                title = "PBX Store",
                description = "Show PBX Store in the SM navigation.",
                checked = featureSettings.bottomBarSmStoreEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.SM_STORE,
                        it
                    )
                }
            )
            
            DeveloperFeatureSwitch(
                title = "Settings",
                description = "Show Settings in the SM navigation.",
                checked = featureSettings.bottomBarSmSettingsEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.SM_SETTINGS,
                        it
                    )
                }
            )

            Text(
                text = "V2 Features",
                style = MaterialTheme.typography.titleSmall
            )

            Text(
                text = "These features remain inside PBX Browser and can be enabled when required.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            // Same pattern as the bottom-bar switches above: bottomBarTtsEnabled pairs with TTS,
            // and the next two rows pair Image and Video the same way.
            DeveloperFeatureSwitch(
                title = "TTS",
                description = "Show TTS in the bottom bar.",
                checked = featureSettings.bottomBarTtsEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.TTS,
                        it
                    )
                }
            )
            
            DeveloperFeatureSwitch(
                title = "Image",
                description = "Show Image in the bottom bar.",
                checked = featureSettings.bottomBarImageEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.IMAGE,
                        it
                    )
                }
            )
            
            DeveloperFeatureSwitch(
                title = "Video",
                description = "Show Video in the bottom bar.",
                checked = featureSettings.bottomBarVideoEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.VIDEO,
                        it
                    )
                }
            )

            Text(
                text = "Built-in Features",
                style = MaterialTheme.typography.titleSmall
            )

            // The only switch here reads smAutomationEnabled, not a bottomBar field, and writes
            // SM_AUTOMATION.
            DeveloperFeatureSwitch(
                title = "PBX SM Automation",
                description = "Enable the built-in PBX SM Automation.",
                checked = featureSettings.smAutomationEnabled,
                onCheckedChange = {
                    repository.setEnabled(
                        BrowserFeature.SM_AUTOMATION,
                        it
                    )
                }
            )
        }
        
        DeveloperSection(
            title = "Runtime"
        ) {
            // tab.id is shown directly, so it must already be a String to satisfy DeveloperValue's
            // value parameter.
            DeveloperValue(
                label = "Tab ID",
                value = tab.id
            )

            DeveloperValue(
                label = "Runtime ID",
                value = runtime.runtimeId
            )

            // This row asks the runtime through hasWebView(). The WebView card's "Attached" row
            // instead tests the webView captured at the top of this composition.
            DeveloperValue(
                label = "WebView",
                value =
                    if (runtime.hasWebView()) "Attached"
                    else "Not Attached"
            )

            // Desktop Site is read from the tab through isDesktopSite(), not from the WebView
            // settings shown further down.
            DeveloperValue(
                label = "Desktop Site",
                value =
                    if (tab.isDesktopSite()) "Enabled"
                    else "Disabled"
            )
        }

        DeveloperSection(
            title = "Page"
        ) {
            DeveloperValue(
                label = "Title",
                value = tab.title
            )

            // isBlank is true for empty or whitespace-only text, so both "" and "   " display as
            // about:blank. Any other URL is shown unchanged.
            DeveloperValue(
                label = "URL",
                value =
                    if (tab.url.isBlank()) "about:blank"
                    else tab.url
            )
        }

        DeveloperSection(
            title = "WebView"
        ) {
            DeveloperValue(
                label = "Attached",
                value =
                    if (webView != null) "Yes"
                    else "No"
            )

            // A View's width and height are in pixels and read 0 until the WebView has been laid
            // out. They are sampled at composition, so a later resize does not refresh them.
            DeveloperValue(
                label = "Width",
                value = webView?.width?.toString() ?: "N/A"
            )

            DeveloperValue(
                label = "Height",
                value = webView?.height?.toString() ?: "N/A"
            )

            // scale is read once per composition, so pinch zoom changes appear only after the page
            // recomposes.
            DeveloperValue(
                label = "Scale",
                value = webView?.scale?.toString() ?: "N/A"
            )
        }

        DeveloperSection(
            title = "WebView Settings"
        ) {
            // WebSettings.textZoom is a percentage, so 100 means unscaled text and 150 means text
            // at one and a half times its size.
            DeveloperValue(
                label = "Text Zoom",
                value = settings?.textZoom?.toString() ?: "N/A"
            )

            // useWideViewPort and loadWithOverviewMode are booleans, so Kotlin's toString renders
            // them as "true" or "false".
            DeveloperValue(
                label = "Wide Viewport",
                value = settings?.useWideViewPort?.toString() ?: "N/A"
            )

            DeveloperValue(
                label = "Overview Mode",
                value = settings?.loadWithOverviewMode?.toString() ?: "N/A"
            )

            DeveloperValue(
                label = "JavaScript",
                value = settings?.javaScriptEnabled?.toString() ?: "N/A"
            )
        }

        DeveloperSection(
            title = "User Agent"
        ) {
            // The full user agent string gets its own card because it is long and wraps across
            // several lines.
            DeveloperValue(
                label = "User Agent",
                value = settings?.userAgentString ?: "N/A"
            )
        }

        DeveloperSection(
            title = "Actions"
        ) {
            // A Row is used so more action buttons can sit beside Reload with 8dp spacing.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {

                // The lambda captures the webView from this composition. If it was null then, the
                // click does nothing. If the runtime later swaps WebViews, the reload targets the
                // captured one until the page recomposes.
                Button(
                    onClick = {
                        webView?.reload()
                    }
                ) {
                    Text("Reload")
                }
            }
        }
    }
}

/**
 * Wraps content in a full-width card with a titleMedium heading and a divider. Children of content
 * stack in the inner Column with 8dp spacing, because content() is invoked inside that Column's
 * scope.
 */
@Composable
private fun DeveloperSection(
    title: String,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                style =
                    MaterialTheme.typography.titleMedium
            )

            HorizontalDivider()

            content()
        }
    }
}

/**
 * Shows a label above its value. The bare Modifier adds no sizing, so the column wraps its text
 * instead of filling the card width.
 */
@Composable
private fun DeveloperValue(
    label: String,
    value: String
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = label,
            style =
                MaterialTheme.typography.labelMedium,
            color =
                MaterialTheme.colorScheme.onSurfaceVariant
        )

        Text(
            text = value,
            style =
                MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * A title and description on the left with a Switch on the right. checked and onCheckedChange pass
 * straight through, so the caller owns the state.
 */
@Composable
private fun DeveloperFeatureSwitch(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the Switch does not take. Long
        // descriptions therefore wrap instead of pushing the Switch off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = title,
                style =
                    MaterialTheme.typography.bodyLarge
            )

            Text(
                text = description,
                style =
                    MaterialTheme.typography.bodySmall,
                color =
                    MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Compose's Switch shows exactly the checked argument. Tapping it only invokes the
        // callback, so the position changes once the caller supplies a new checked value.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}
