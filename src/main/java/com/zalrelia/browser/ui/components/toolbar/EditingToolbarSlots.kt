package com.zalrelia.browser.ui.components.toolbar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Holds the cancel and go icons of the toolbar's editing mode as composable lambdas, ready to pass
 * to a button as its content slot.
 */
internal object EditingToolbarSlots {
    internal val cancelIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Cancel")
    }

    internal val goIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ArrowForward, contentDescription = "Go")
    }
}
