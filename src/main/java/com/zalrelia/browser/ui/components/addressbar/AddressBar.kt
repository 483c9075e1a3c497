package com.zalrelia.browser.ui.components.addressbar

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

data class AddressBarState(val url: String = "")

sealed class AddressBarEvent {
    object StartEditing : AddressBarEvent()
    data class TextChanged(val text: String) : AddressBarEvent()
    object Go : AddressBarEvent()
    object CancelEditing : AddressBarEvent()
}

/**
 * Single-line address field. It holds no text of its own: every edit goes out as TextChanged and
 * comes back through state, gaining focus sends StartEditing, and the keyboard's Go action sends Go.
 */
@Composable
fun AddressBar(
    modifier: Modifier,
    state: AddressBarState,
    onEvent: (AddressBarEvent) -> Unit
) {
    TextField(
        value = state.url,
        onValueChange = { text -> onEvent(AddressBarEvent.TextChanged(text)) },
        modifier = modifier.onFocusChanged { focus ->
            if (focus.isFocused) onEvent(AddressBarEvent.StartEditing)
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { onEvent(AddressBarEvent.Go) })
    )
}
