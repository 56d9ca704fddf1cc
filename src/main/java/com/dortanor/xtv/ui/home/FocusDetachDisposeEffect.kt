/*
 * Dispose hook that detaches a focus requester from the home focus registry under its key when its
 * composable leaves composition.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

private class FocusDetachDisposeEffect(
    private val focusRegistry: HomeFocusRegistry,
    private val key: String,
    private val requester: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        focusRegistry.detach(key, requester)
    }
}
