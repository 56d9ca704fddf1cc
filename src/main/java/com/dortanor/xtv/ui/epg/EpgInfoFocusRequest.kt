/*
 * Moves focus into the info target after layout and records the info zone.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Waits two frames so the info target is laid out before requesting focus.
private suspend fun requestInfoFocus(infoTarget: FocusRequester, zone: MutableState<String>) {
    withFrameNanos { }
    withFrameNanos { }
    // The zone changes to info only when the focus request succeeds. If the request fails, the
    // zone keeps its old value.
    if (runCatching { infoTarget.requestFocus() }.isSuccess) {
        zone.value = "info"
    }
}
