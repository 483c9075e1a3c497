/*
 * Shows a centred title chosen by the automation-build flag and reports that it is done after a
 * fixed one-second delay.
 */
package com.zalrelia.browser.ui.splash

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay

/**
 * Shows the product name, then calls onFinished once after [SPLASH_DURATION_MS].
 */
@Composable
fun PBXSplashScreen(
    smAutomationBuild: Boolean,
    onFinished: () -> Unit
) {
    // Keyed on Unit, the effect starts once, when the screen enters composition, and recomposition
    // does not restart it. If the screen leaves composition sooner, the delay is cancelled and
    // onFinished is never called.
    LaunchedEffect(Unit) {
        delay(SPLASH_DURATION_MS)
        onFinished()
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = if (smAutomationBuild) "PBX SM Automation" else "PBX Browser",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

private const val SPLASH_DURATION_MS = 1_000L
