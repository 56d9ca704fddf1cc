/*
 * Forwards focus gains to onFocusChange as true; losing focus never reports false here.
 */
package com.dortanor.xtv.ui

import androidx.compose.ui.focus.FocusState

internal class TvNavigationFocusListener(
    private val onFocusChange: (Boolean) -> Unit,
) : Function1<FocusState, Unit> {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            onFocusChange(true)
        }
    }
}
