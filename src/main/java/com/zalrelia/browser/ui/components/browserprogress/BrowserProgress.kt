/*
 * Shows page load progress as a full-width linear bar.
 */
package com.zalrelia.browser.ui.components.browserprogress

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Page load progress, given in percent (0..100).
 */
@Composable
fun BrowserProgress(progress: Int) {
    // Dividing by 100f maps percent to the indicator's fraction: 45 gives 0.45.
    LinearProgressIndicator(
        progress = { progress / 100f },
        modifier = Modifier.fillMaxWidth()
    )
}
