/*
 * Requests focus on first one frame later, once the target has been composed and attached.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

suspend fun requestFirstFocus(first: FocusRequester) {
    // Wait for the next frame before requesting focus.
    withFrameNanos {}
    first.requestFocus()
}
