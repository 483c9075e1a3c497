package com.zalrelia.browser.ui.components.toolbar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Holds the back and forward icons of the normal toolbar as composable lambdas. Forward uses the
 * same arrow as the editing Go icon; only their descriptions tell them apart.
 */
internal object NormalToolbarSlots {
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back")
    }

    internal val forwardIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ArrowForward, contentDescription = "Forward")
    }
}
