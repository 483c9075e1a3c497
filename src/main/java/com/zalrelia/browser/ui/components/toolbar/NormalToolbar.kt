/*
 * Draws the toolbar row shown when the address is not being edited: back, forward, a
 * refresh-or-stop button and, if enabled, the address bar. The buttons send BrowserToolbarEvent
 * values through onToolbarEvent, and the address bar sends its own events through
 * onAddressBarEvent, so the two streams stay separate. Each recomposition reads button states and
 * icons afresh from BrowserToolbarState.
 */
package com.zalrelia.browser.ui.components.toolbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.ui.components.addressbar.AddressBar
import com.zalrelia.browser.ui.components.addressbar.AddressBarEvent

/**
 * Back and forward are enabled from state.canGoBack and state.canGoForward, and a disabled
 * IconButton does not call its onClick, so no Back or Forward event is sent while the matching
 * flag is false.
 */
@Composable
fun NormalToolbar(
    state: BrowserToolbarState,
    onToolbarEvent: (BrowserToolbarEvent) -> Unit,
    onAddressBarEvent: (AddressBarEvent) -> Unit,
    addressBarEnabled: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back button
        IconButton(
            onClick = { onToolbarEvent(BrowserToolbarEvent.Back) },
            enabled = state.canGoBack
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back"
            )
        }

        // Forward button
        IconButton(
            onClick = { onToolbarEvent(BrowserToolbarEvent.Forward) },
            enabled = state.canGoForward
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = "Forward"
            )
        }

        // Action button (refresh/stop)
        IconButton(
            onClick = { onToolbarEvent(BrowserToolbarEvent.Action) }
        ) {
            // One Action event serves both modes, and only the icon follows state.isLoading: Close
            // while loading, Refresh otherwise. The event carries no mode, so whoever handles it
            // decides whether to stop or reload.
            Icon(
                imageVector = if (state.isLoading) {
                    Icons.Default.Close  // Stop
                } else {
                    Icons.Default.Refresh
                },
                contentDescription = "Action"
            )
        }

        // The weight(1f) modifier gives the address bar the width left after the three buttons and
        // the spacer. With the flag false, the three buttons stay packed at the start.
        if (addressBarEnabled) {
            Spacer(modifier = Modifier.width(4.dp))

            // Address bar
            AddressBar(
                modifier = Modifier.weight(1f),
                state = state.addressBarState,
                onEvent = onAddressBarEvent
            )
        }
    }
}
