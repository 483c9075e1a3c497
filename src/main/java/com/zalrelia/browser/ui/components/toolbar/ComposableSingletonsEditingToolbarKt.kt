package com.zalrelia.browser.ui.components.toolbar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/* hide for ktlint */
@Suppress("ktlint")
internal object ComposableSingletonsEditingToolbarKt {
  /* hide for ktlint */
  @Suppress("ktlint")
  @JvmField
  internal var lambda1: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Cancel")
  }

  /* hide for ktlint */
  @Suppress("ktlint")
  @JvmField
  internal var lambda2: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.ArrowForward, contentDescription = "Go")
  }
}
