/*
 * Suspends until the next frame is produced, then moves focus to the given requester.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFocusOnFrame(firstFocusRequester: FocusRequester) {
    withFrameNanos {}
    firstFocusRequester.requestFocus()
}
