/*
 * Builds the main browser screen: a full-size column holding the tab strip, address toolbar,
 * loading progress bar and the active tab's web view, with update dialogs drawn over it. Feature
 * settings come from a repository tied to the automation flag, and tab, toolbar and loading data
 * are read from the shared BrowserManager. User actions are forwarded back to BrowserManager's
 * event handlers. The update state flow picks which dialog, if any, covers the column.
 */
package com.zalrelia.browser.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.features.BrowserFeatureRepository
import com.zalrelia.browser.browser.update.BrowserUpdateDialog
import com.zalrelia.browser.browser.update.BrowserUpdateDownloadDialog
import com.zalrelia.browser.browser.update.BrowserUpdateInstallDialog
import com.zalrelia.browser.browser.update.BrowserUpdateState
import com.zalrelia.browser.ui.components.browserprogress.BrowserProgress
import com.zalrelia.browser.ui.components.tabs.BrowserTabStrip
import com.zalrelia.browser.ui.components.toolbar.BrowserToolbar
import com.zalrelia.browser.ui.components.webview.BrowserView

@Composable
fun BrowserScreen(
    smAutomationBuild: Boolean
) {
    val context = LocalContext.current

    // The repository is rebuilt only when smAutomationBuild changes; a new context alone does not
    // make a new one.
    val repository = remember(smAutomationBuild) {
        BrowserFeatureRepository(context, smAutomationBuild)
    }

    // Each emitted settings value recomposes the screen, so the menu button, address bar and web
    // view follow setting changes.
    val featureSettings by repository.settings.collectAsState()

    val toolbar = BrowserManager.toolbar

    val loading = BrowserManager.loading

    // ---------------- update dialog state ----------------
    val updateState by BrowserManager.browserUpdateState.collectAsState()
    // This log runs on every recomposition of BrowserScreen, not only when the update state
    // changes.
    Log.d("PBX_UPDATE", "BrowserScreen: update state = $updateState")
    // ---------------- composition ----------------
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {

            // In automation builds the tab strip is not composed at all.
            if (!smAutomationBuild) {

                BrowserTabStrip(
                    tabs = BrowserManager.tabUiStates(),
                    menuButtonEnabled = featureSettings.menuButtonEnabled,
                    onEvent = BrowserManager::onTabEvent
                )

            }

            if (featureSettings.addressBarEnabled) {

                BrowserToolbar(
                    state = toolbar,
                    onToolbarEvent =
                        BrowserManager::onToolbarEvent,
                    onAddressBarEvent =
                        BrowserManager::onAddressBarEvent
                )

            }

            // The progress bar takes up space only while loading is active, so content below it
            // shifts when loading starts or stops.
            if (loading.isLoading) {

                BrowserProgress(
                    progress = loading.progress
                )

            }

            val activeTab =
                BrowserManager.activeTab

            if (activeTab != null) {

                // Keying on the tab id throws away the view's composition when the active tab
                // changes: switching from tab A to tab B disposes A's subtree and remembered
                // state, rather than reusing it for B.
                key(activeTab.id) {

                    // Automation builds never show the tab strip, and the view always shows their bottom bar.
                    BrowserView(
                        tabId = activeTab.id,
                        featureSettings = featureSettings,
                        smAutomationBuild = smAutomationBuild
                    )
                }
            }

        }


        // The dialogs act on the state value read during this composition.
        when (val state = updateState) {

            is BrowserUpdateState.UpdateRequired -> {

                // Because this Box comes after the Column inside the outer Box, it is drawn over
                // the screen, with the dialog centred.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {

                    // The download starts with the URL from the UpdateRequired value this dialog
                    // was built from.
                    BrowserUpdateDialog(
                        response = state.response,
                        onUpdate = {

                            BrowserManager.startBrowserUpdateDownload(
                                state.response.downloadUrl
                            )

                        }
                    )
                }
            }

            is BrowserUpdateState.Downloading -> {

                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {

                    // The dialog shows the progress value carried by the Downloading state.
                    BrowserUpdateDownloadDialog(
                        progress = state.progress
                    )
                }
            }

            is BrowserUpdateState.Downloaded -> {

                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {

                    // Install uses the file path stored in the Downloaded state. For any other
                    // state, no dialog is drawn.
                    BrowserUpdateInstallDialog(
                        onInstall = {

                            BrowserManager.installBrowserUpdate(
                                state.filePath
                            )

                        }
                    )
                }
            }

            else -> {}
        }

    }
}
