/*
 * Packages a no-argument callback for the player overlay: thirteen values are captured once and
 * handed to aspectMenuBack whenever the object is invoked.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState

import kotlinx.coroutines.CoroutineScope

/**
 * hasTracks and canReturnToLivePreview are fixed when the object is built, whereas the state
 * holders and focus requesters are references whose current contents the callee sees.
 */
internal class TvPlayerOverlayLambda19(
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
) : () -> Unit {
    /**
     * A pure forwarder that passes every field in order; no logic runs here.
     */
    override fun invoke() = aspectMenuBack(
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
    )
}
