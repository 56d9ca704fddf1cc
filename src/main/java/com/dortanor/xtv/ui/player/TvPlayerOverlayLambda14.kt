/*
 * Adapts a callback that receives a Title: fourteen overlay values, including the
 * PlayerBrowseViewModel, are captured once, and each invocation hands them and the received title
 * to tvPlayerOverlayLambda14.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.player.PlaybackCoordinator

import kotlinx.coroutines.CoroutineScope

/**
 * Only the two Boolean fields are frozen at construction. The view model, state holders, focus
 * requesters and scope are shared references, so the callee works on their current contents.
 */
class TvPlayerOverlayLambda14(
    private val browse: PlayerBrowseViewModel,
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
) : (Title) -> Unit {
    /**
     * The title argument is forwarded as title, after the captured values. Named arguments keep
     * the call valid if the callee reorders its parameters.
     */
    override fun invoke(title: Title) = tvPlayerOverlayLambda14(
        browse = browse,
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
        title = title,
    )
}
