/*
 * Renders the browser toolbar as a full-width surface whose layout depends on the state's mode.
 * Settings are collected from a per-context feature repository as Compose state, so the toolbar
 * recomposes on changes and draws nothing while the address bar is disabled.
 */
package com.zalrelia.browser.ui.components.toolbar

import android.util.Log
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.config.PbxSmAutomationAppConfig
import com.zalrelia.browser.browser.features.BrowserFeatureRepository
import com.zalrelia.browser.ui.components.addressbar.AddressBarEvent

@Composable
fun BrowserToolbar(
    state: BrowserToolbarState,
    onToolbarEvent: (BrowserToolbarEvent) -> Unit,
    onAddressBarEvent: (AddressBarEvent) -> Unit,
    modifier: Modifier = Modifier
) {

    // Runs on every recomposition, not only when the mode changes.
    Log.d("PBX", "Toolbar Mode = ${state.mode}")

    val context = LocalContext.current

    // Recreated only when the context changes
    val repository = remember(context) { BrowserFeatureRepository(context.applicationContext, PbxSmAutomationAppConfig.IS_SM_AUTOMATION_APP) }

    // A new settings value triggers recomposition; a false addressBarEnabled then returns before
    // the Surface is emitted.
    val settings by repository.settings.collectAsState()

    // Feature flag check
    if (!settings.addressBarEnabled) return

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp
    ) {

        // Both branches pass addressBarEnabled as true, because the early return already handled
        // the disabled case.
        when (state.mode) {

            ToolbarMode.NORMAL -> {
                NormalToolbar(
                    state = state,
                    onToolbarEvent = onToolbarEvent,
                    onAddressBarEvent = onAddressBarEvent,
                    addressBarEnabled = true
                )
            }

            ToolbarMode.EDITING -> {
                // Editing mode gets no toolbar callback, so only address bar events come out of
                // it.
                EditingToolbar(
                    state = state,
                    onAddressBarEvent = onAddressBarEvent,
                    addressBarEnabled = true
                )
            }
        }
    }
}
