/*
 * Renders a search bar row with a bordered field, a clear button and a close button. The field
 * holds a search icon and a text input that fills the remaining width. The clear button appears
 * only when there is text; the close button is always present. Text edits and submissions go
 * straight to XtvSearchInput with the caller's callbacks. The input reports focus changes into
 * local state, which sets the border's width and color. The caller owns the text state and focus
 * requester, so what clearing or closing does depends on the onClear and onClose handlers.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dortanor.xtv.ui.search.XtvSearchInput
import com.dortanor.xtv.ui.theme.XtvControlTokens
import com.dortanor.xtv.ui.theme.XtvFocusBorder
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvTextSecondary

@Composable
internal fun XtvCatalogSearchBar(
    state: TextFieldState,
    onQueryChanged: (String) -> Unit,
    focusRequester: FocusRequester,
    imeAction: Int,
    onSubmit: () -> Unit,
    onClear: () -> Unit,
    onClose: () -> Unit,
    label: String,
    modifier: Modifier = Modifier
) {
    // isFocused changes only through XtvSearchInput's onFocused callback; it starts false,
    // so the first frame draws the thin, faded border.
    var isFocused by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val shape = RoundedCornerShape(XtvControlTokens.actionRadius)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the field whatever width the buttons leave. Padding comes after
        // background and border, so the border follows the outer edge and the icon and input are
        // inset 14dp by 10dp.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .background(XtvSurface, shape)
                .border(
                    width = if (isFocused) 2.dp else 1.dp,
                    color = if (isFocused) XtvFocusBorder else XtvTextSecondary.copy(alpha = 0.24f),
                    shape = shape
                )
                .padding(
                    horizontal = 14.dp,
                    vertical = 10.dp
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            XtvSymbol(
                symbol = XtvSymbol.Search,
                modifier = Modifier.size(18.dp)
            )

            // Down leaves the field for whatever lies below it. The label serves as both the
            // placeholder and the content description.
            XtvSearchInput(
                state = state,
                onValueChange = onQueryChanged,
                focusRequester = focusRequester,
                keyboardRequest = imeAction,
                onSubmit = onSubmit,
                onMoveDown = { focusManager.moveFocus(FocusDirection.Down) },
                onFocused = { isFocused = it },
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = label },
                placeholder = label
            )
        }

        // state.text is read during composition, so the clear button appears with the first
        // character typed and disappears once the text is empty again.
        if (state.text.isNotEmpty()) {
            XtvButton(
                onClick = onClear,
                modifier = Modifier.semantics { contentDescription = "Limpiar búsqueda" },
                style = XtvActionStyle.Quiet,
                size = XtvActionSize.Compact
            ) {
                XtvSymbol(symbol = XtvSymbol.Clear)
            }
        }

        // The close button stays visible even when the text is empty.
        XtvButton(
            onClick = onClose,
            modifier = Modifier.semantics { contentDescription = "Cerrar búsqueda" },
            style = XtvActionStyle.Quiet,
            size = XtvActionSize.Compact
        ) {
            XtvSymbol(symbol = XtvSymbol.Close)
        }
    }
}
