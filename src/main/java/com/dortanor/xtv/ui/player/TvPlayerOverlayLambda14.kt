/*
 * Adapts a callback that receives a Title: fourteen overlay values, including the
 * PlayerBrowseViewModel, are captured once, and each invocation hands them and the received title
 * to movieOpened.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState

import kotlinx.coroutines.CoroutineScope

/**
 * Only the two Boolean fields are frozen at construction. The view model, state holders, focus
 * requesters and scope are shared references, so the callee works on their current contents.
 */
internal class TvPlayerOverlayLambda14(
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
) : (Title) -> Unit {
    /**
     * The title argument is forwarded as the movie, after the captured values.
     */
    override fun invoke(title: Title) = movieOpened(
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
        title,
    )
}
