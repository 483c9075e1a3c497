package com.zalrelia.browser.browser.pages.internal.developer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the reload button's content as one shared lambda instance.
 */
object DeveloperPageSlots {
    // Content of the developer page's reload button.
    internal val reloadButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Reload")
    }
}
