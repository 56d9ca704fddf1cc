/*
 * Turns TvPlayerOverlayFocusTarget.focusProperties into a (FocusProperties) -> Unit value, so it
 * can be passed wherever a focus-properties lambda is expected. Each call forwards the stored
 * requesters, the return flag and the state holder, together with the properties being configured.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

@Suppress("FunctionName")
internal class TvPlayerOverlayFocusLambda(
    private val focusRequester: FocusRequester,
    private val canReturnToLivePreview: Boolean,
    private val progressFocusRequester: FocusRequester,
    private val playFocusRequester: FocusRequester,
    private val audioFocusRequester: FocusRequester,
    private val state: State<*>,
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        // Every focus decision is made by focusProperties; this class only adds the incoming
        // properties to the stored values.
        TvPlayerOverlayFocusTarget.focusProperties(
            focusRequester = focusRequester,
            canReturnToLivePreview = canReturnToLivePreview,
            progressFocusRequester = progressFocusRequester,
            playFocusRequester = playFocusRequester,
            audioFocusRequester = audioFocusRequester,
            state = state,
            properties = properties,
        )
    }
}
