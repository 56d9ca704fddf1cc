/*
 * Suspending helper that waits one frame, then asks the first card to take focus.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Bir kare bekleyip ilk karta focus'u bir kez veren küçük bekleme.
 */
private suspend fun requestFirstFocus(first: FocusRequester) {
    // Waiting one frame lets the card's focusRequester modifier attach before focus is requested.
    withFrameNanos {}
    // requestFocus throws if the requester is not attached to any node, and runCatching swallows
    // that.
    runCatching { first.requestFocus() }
}
