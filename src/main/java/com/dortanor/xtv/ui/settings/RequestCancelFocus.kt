/*
 * Must run in a coroutine whose context has a frame clock, such as one from
 * rememberCoroutineScope.
 */
package com.dortanor.xtv.ui.settings

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Waits for the next frame before moving focus to the cancel action.
internal suspend fun requestCancelFocus(cancelFocus: FocusRequester) {
    // Requesting focus before the target is composed and attached can fail.
    withFrameNanos { }
    cancelFocus.requestFocus()
}
