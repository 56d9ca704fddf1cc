/*
 * Packages a no-argument callback for the player overlay: fourteen values, with the browse view
 * model and the UI state first, are captured and passed to candidatePlayed on each
 * invocation.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState

import kotlinx.coroutines.CoroutineScope

/**
 * uiState is declared second here, unlike the sibling adapters. Because the call below uses names,
 * this order only affects how callers build the object.
 */
internal class TvPlayerOverlayLambda16(
    private val browse: PlayerBrowseViewModel,
    private val uiState: State<PlayerUiState>,
    private val presentationState: MutableState<PlayerPresentationState>,
    private val canReturnToLivePreview: Boolean,
    private val coordinator: PlaybackCoordinator,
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
     * Forwards every captured value in order. The Boolean fields carry their construction-time
     * values, while the state holders give the callee their current contents.
     */
    override fun invoke() = candidatePlayed(
        browse,
        uiState,
        presentationState,
        canReturnToLivePreview,
        coordinator,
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
