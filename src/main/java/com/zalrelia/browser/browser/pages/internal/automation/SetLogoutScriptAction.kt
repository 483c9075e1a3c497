/*
 * Stores the chosen logout script in Compose state; passing null clears the selection.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import androidx.compose.runtime.MutableState
import com.zalrelia.browser.automation.AutomationScript

internal fun setLogoutScript(state: MutableState<AutomationScript?>, script: AutomationScript?) {
    state.value = script
}
