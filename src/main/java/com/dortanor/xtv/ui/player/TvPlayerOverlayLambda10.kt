/*
 * Packages a no-argument callback for the player overlay: the thirteen values it needs are
 * captured once in the constructor and handed to telePlayerOverlayLambda10 each time the object is
 * invoked.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.player.PlaybackCoordinator

import kotlinx.coroutines.CoroutineScope

/**
 * The two Boolean parameters are copied when the object is built, so a later change to hasTracks
 * or canReturnToLivePreview needs a new instance. The State holders and focus requesters are
 * shared references, so the callee sees whatever they hold when it runs.
 */
class TvPlayerOverlayLambda10(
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
) : () -> Unit {
    /**
     * Every field is forwarded by name, so the order of the callee's parameters does not matter
     * here.
     */
    override fun invoke() = telePlayerOverlayLambda10(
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
    )
}
