/*
 * Moves focus to a requester one frame later.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Pide el foco para [focusRequester] tras esperar un frame con [withFrameNanos];
 * un fallo al pedir el foco se ignora.
 */
internal suspend fun focusInfoAfterFrame(focusRequester: FocusRequester) {
    // Waiting one frame lets recomposition from the newly set selection finish before focus moves.
    withFrameNanos { }
    runCatching { focusRequester.requestFocus() }
}
