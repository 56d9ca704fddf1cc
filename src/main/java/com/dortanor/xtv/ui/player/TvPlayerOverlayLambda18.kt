/*
 * Adapts a callback that receives a VodAspectMode: an Android Context, the root-focus flag and
 * thirteen overlay values are captured once, and each call passes them and the chosen mode to
 * tvPlayerOverlayLambda18.
 */
package com.dortanor.xtv.ui.player

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.player.PlaybackCoordinator

import kotlinx.coroutines.CoroutineScope

/**
 * This is the only adapter here that holds a Context and rootFocusedState. The Booleans are copies
 * taken at construction, and the remaining fields are shared references.
 */
class TvPlayerOverlayLambda18(
    private val context: Context,
    private val rootFocusedState: MutableState<*>,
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
) : (VodAspectMode) -> Unit {
    /**
     * The mode argument is appended as mode after the captured values. Everything goes by name, so
     * reordering the callee's parameters keeps this call valid.
     */
    override fun invoke(mode: VodAspectMode) = tvPlayerOverlayLambda18(
        context = context,
        rootFocusedState = rootFocusedState,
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
        mode = mode,
    )
}
