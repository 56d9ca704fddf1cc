/*
 * Adapts a callback that takes one Boolean for the player overlay: the thirteen constructor values
 * live as long as the object, and each call passes them to telePlayerOverlayLambda11 together with
 * the Boolean it was given.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.player.PlaybackCoordinator

import kotlinx.coroutines.CoroutineScope

/**
 * hasTracks and canReturnToLivePreview are plain copies fixed at construction, while the
 * MutableState, State and FocusRequester fields are references the callee reads at call time.
 */
class TvPlayerOverlayLambda11(
    private val presentationState: MutableState<*>,
    private val canReturnToLivePreview: Boolean,
    private val coordinator: PlaybackCoordinator,
    private val uiState: State<*>,
    private val progressFocusRequester: FocusRequester,
    private val playFocusRequester: FocusRequester,
    private val hasTracks: Boolean,
    private val audioFocusRequester: FocusRequester,
    private val hudFocusRequester: FocusRequester,
    private val formatFocusRequester: FocusRequester,
    private val channelsFocusRequester: FocusRequester,
    private val exploreFocusRequester: FocusRequester,
    private val scope: CoroutineScope,
) : (Boolean) -> Unit {
    /**
     * The incoming flag is passed last as handled, and all values go by name, so the callee's
     * parameter order can change without breaking this call.
     */
    override fun invoke(handled: Boolean) = telePlayerOverlayLambda11(
        presentationState = presentationState,
        canReturnToLivePreview = canReturnToLivePreview,
        coordinator = coordinator,
        uiState = uiState,
        progressFocusRequester = progressFocusRequester,
        playFocusRequester = playFocusRequester,
        hasTracks = hasTracks,
        audioFocusRequester = audioFocusRequester,
        hudFocusRequester = hudFocusRequester,
        formatFocusRequester = formatFocusRequester,
        channelsFocusRequester = channelsFocusRequester,
        exploreFocusRequester = exploreFocusRequester,
        scope = scope,
        handled = handled,
    )
}
