/*
 * Adapts a callback that takes one Boolean for the player overlay: the thirteen constructor values
 * live as long as the object, and each call passes them to contextMenuToggled together with
 * the Boolean it was given.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState

import kotlinx.coroutines.CoroutineScope

/**
 * hasTracks and canReturnToLivePreview are plain copies fixed at construction, while the
 * MutableState, State and FocusRequester fields are references the callee reads at call time.
 */
internal class TvPlayerOverlayLambda11(
    private val presentationState: MutableState<PlayerPresentationState>,
    private val canReturnToLivePreview: Boolean,
    private val coordinator: PlaybackCoordinator,
    private val uiState: State<PlayerUiState>,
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
     * The incoming flag is passed last, as the open argument, after the captured values.
     */
    override fun invoke(handled: Boolean) = contextMenuToggled(
        presentationState,
        canReturnToLivePreview,
        coordinator,
        uiState,
        progressFocusRequester,
        playFocusRequester,
        hasTracks,
        audioFocusRequester,
        hudFocusRequester,
        formatFocusRequester,
        channelsFocusRequester,
        exploreFocusRequester,
        scope,
        handled,
    )
}
