/*
 * Packages a no-argument callback that also carries the PlayerBrowseViewModel: the fourteen values
 * are stored once and passed unchanged to movieDetailBack whenever the object is invoked.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState

import kotlinx.coroutines.CoroutineScope

/**
 * hasTracks and canReturnToLivePreview are copied at construction, so a change to either needs a
 * new instance. The other fields are references that the callee reads when it runs.
 */
internal class TvPlayerOverlayLambda15(
    private val browse: PlayerBrowseViewModel,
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
     * The captured fields are forwarded in order and nothing is computed here, so any behaviour
     * belongs to movieDetailBack.
     */
    override fun invoke() = movieDetailBack(
        browse,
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
