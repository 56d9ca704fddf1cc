/*
 * Renders a settings row that only asks for confirmation before re-pairing: a click sets
 * pairingConfirmation to true and does nothing else here.
 */
package com.dortanor.xtv.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
internal fun LazyItemScope.PairingReviewItem(
    pairingFocus: FocusRequester,
    pairingConfirmation: MutableState<Boolean>
) {
    PreferenceAction(
        modifier = Modifier.focusRequester(pairingFocus),
        title = "Vincular esta TV de nuevo",
        value = "Revisar",
        description = "Abre la activación cuando tu proveedor te indique volver a vincularla."
    ) { pairingConfirmation.value = true }
}
