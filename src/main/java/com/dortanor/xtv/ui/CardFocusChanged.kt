/*
 * Copies each focus change into isCardFocused, the kind of flag CardDepthGraphicsLayer reads to
 * decide the shadow.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class CardFocusChanged(
    private val isCardFocused: MutableState<Boolean>,
) : ((FocusState) -> Unit) {
    override fun invoke(it: FocusState) {
        isCardFocused.value = it.isFocused
    }
}
