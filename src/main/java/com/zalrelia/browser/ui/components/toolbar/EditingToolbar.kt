/*
 * Draws the toolbar row used while the address is being edited: a cancel arrow, then, if enabled,
 * the address bar and a Go arrow. The buttons and the address bar all send AddressBarEvent values
 * through the one onAddressBarEvent callback, so the caller decides what cancel and go do, and the
 * row keeps no state of its own.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.ui.components.addressbar.AddressBar
import com.zalrelia.browser.ui.components.addressbar.AddressBarEvent

/**
 * Only addressBarState is read from state. The cancel button is drawn even when addressBarEnabled
 * is false, so this toolbar always offers a way to send CancelEditing.
 */
@Composable
fun EditingToolbar(
    state: BrowserToolbarState,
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
        // Cancel button
        IconButton(
            onClick = { onAddressBarEvent(AddressBarEvent.CancelEditing) }
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Cancel"
            )
        }

        // The weight(1f) modifier lets the address bar take all the width left by the fixed-size
        // buttons and the two 4 dp spacers. With the flag false, the row holds only the cancel
        // button, placed at the start by Arrangement.Start.
        if (addressBarEnabled) {
            Spacer(modifier = Modifier.width(4.dp))

            // Address bar in editing mode
            AddressBar(
                modifier = Modifier.weight(1f),
                state = state.addressBarState,
                onEvent = onAddressBarEvent
            )

            Spacer(modifier = Modifier.width(4.dp))

            // Go button
            IconButton(
                onClick = { onAddressBarEvent(AddressBarEvent.Go) }
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = "Go"
                )
            }
        }
    }
}
