/*
 * Packages a no-argument callback for the player overlay: the thirteen values it needs are
 * captured once in the constructor and handed to backFromOverlay each time the object is
 * invoked.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState

import kotlinx.coroutines.CoroutineScope

/**
 * The two Boolean parameters are copied when the object is built, so a later change to hasTracks
 * or canReturnToLivePreview needs a new instance. The State holders and focus requesters are
 * shared references, so the callee sees whatever they hold when it runs.
 */
internal class TvPlayerOverlayLambda10(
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
     * Every field is forwarded in the callee's parameter order.
     */
    override fun invoke() = backFromOverlay(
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
