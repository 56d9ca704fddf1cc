/*
 * Adapts a callback that receives a VodAspectMode: an Android Context, the aspect-mode state and
 * thirteen overlay values are captured once, and each call passes them and the chosen mode to
 * aspectModeSelected.
 */
package com.dortanor.xtv.ui.player

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState

import kotlinx.coroutines.CoroutineScope

/**
 * This is the only adapter here that holds a Context and the aspect-mode state. The Booleans are copies
 * taken at construction, and the remaining fields are shared references.
 */
internal class TvPlayerOverlayLambda18(
    private val context: Context,
    private val aspectModeState: MutableState<VodAspectMode>,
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
) : (VodAspectMode) -> Unit {
    /**
     * The mode argument is appended as mode after the captured values.
     */
    override fun invoke(mode: VodAspectMode) = aspectModeSelected(
        context,
        aspectModeState,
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
        mode,
    )
}
