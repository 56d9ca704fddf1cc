/*
 * Converts player overlay callbacks into presentation events. Each helper passes the same bundle
 * of presentation state, playing and controls flags, coordinator, UI state, focus requesters and
 * scope to dispatch, along with one PlayerPresentationEvent. Some helpers first update
 * PlayerBrowseViewModel, the aspect-mode state or its saved preference, and only then dispatch.
 * The event is therefore raised after that update has been made. The file ends with a formatter
 * that turns millisecond positions into clock text.
 */
package com.dortanor.xtv.ui.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Does no work of its own before sending Back, so which layer follows depends entirely on
 * dispatch.
 */
private fun backFromOverlay(
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
) {
    dispatch(
        presentation,
        playing,
        coordinator,
        uiState,
        overlayFocus,
        listFocus,
        controlsVisible,
        backFocus,
        settingsFocus,
        contextMenuFocus,
        movieDetailFocus,
        aspectFocus,
        scope,
        PlayerPresentationEvent.Back,
    )
}

private fun contextMenuToggled(
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
    open: Boolean,
) {
    // Opening always sends Open(CONTEXT_MENU, EXPLORE). Closing sends Back only when the context
    // menu is the current layer, so a close signal that arrives while another layer is showing
    // does not pop that layer.
    if (open) {
        dispatch(
            presentation,
            playing,
            coordinator,
            uiState,
            overlayFocus,
            listFocus,
            controlsVisible,
            backFocus,
            settingsFocus,
            contextMenuFocus,
            movieDetailFocus,
            aspectFocus,
            scope,
            PlayerPresentationEvent.Open(PlayerLayer.CONTEXT_MENU, PlayerFocus.EXPLORE),
        )
    } else if (presentation.value.layer == PlayerLayer.CONTEXT_MENU) {
        dispatch(
            presentation,
            playing,
            coordinator,
            uiState,
            overlayFocus,
            listFocus,
            controlsVisible,
            backFocus,
            settingsFocus,
            contextMenuFocus,
            movieDetailFocus,
            aspectFocus,
            scope,
            PlayerPresentationEvent.Back,
        )
    }
}

private fun movieOpened(
    viewModel: PlayerBrowseViewModel,
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
    movie: Title,
) {
    // Runs before the Open event is dispatched, so the chosen movie has already reached the view
    // model when MOVIE_DETAIL is requested.
    viewModel.openCandidate(movie)
    dispatch(
        presentation,
        playing,
        coordinator,
        uiState,
        overlayFocus,
        listFocus,
        controlsVisible,
        backFocus,
        settingsFocus,
        contextMenuFocus,
        movieDetailFocus,
        aspectFocus,
        scope,
        PlayerPresentationEvent.Open(PlayerLayer.MOVIE_DETAIL, PlayerFocus.EXPLORE),
    )
}

private fun movieDetailBack(
    viewModel: PlayerBrowseViewModel,
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
) {
    // Clears the candidate only when the detail layer is on top. Back is dispatched in every case,
    // so from any other layer this behaves like a plain back.
    if (presentation.value.layer == PlayerLayer.MOVIE_DETAIL) viewModel.closeCandidate()
    dispatch(
        presentation,
        playing,
        coordinator,
        uiState,
        overlayFocus,
        listFocus,
        controlsVisible,
        backFocus,
        settingsFocus,
        contextMenuFocus,
        movieDetailFocus,
        aspectFocus,
        scope,
        PlayerPresentationEvent.Back,
    )
}

/**
 * Unlike the other helpers, uiState comes second in this parameter list, so positional callers
 * must follow this order.
 */
private fun candidatePlayed(
    viewModel: PlayerBrowseViewModel,
    uiState: State<PlayerUiState>,
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
) {
    // Reads originSurface at call time and starts the candidate before NewRequest is dispatched.
    viewModel.playCandidate(uiState.value.originSurface)
    dispatch(
        presentation,
        playing,
        coordinator,
        uiState,
        overlayFocus,
        listFocus,
        controlsVisible,
        backFocus,
        settingsFocus,
        contextMenuFocus,
        movieDetailFocus,
        aspectFocus,
        scope,
        PlayerPresentationEvent.NewRequest,
    )
}

private fun openCandidateIfAny(
    viewModel: PlayerBrowseViewModel,
    browse: State<PlayerBrowseState>,
) {
    // Does nothing when there is no candidate; otherwise it reopens the same candidate.
    browse.value.candidate?.let { viewModel.openCandidate(it) }
}

private fun aspectModeSelected(
    context: Context,
    aspectMode: MutableState<VodAspectMode>,
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
    mode: VodAspectMode,
) {
    // Updates the in-memory mode first, then persists it with the given context, and only then
    // sends Back to leave the aspect menu.
    aspectMode.value = mode
    VodAspectPreference.save(context, mode)
    dispatch(
        presentation,
        playing,
        coordinator,
        uiState,
        overlayFocus,
        listFocus,
        controlsVisible,
        backFocus,
        settingsFocus,
        contextMenuFocus,
        movieDetailFocus,
        aspectFocus,
        scope,
        PlayerPresentationEvent.Back,
    )
}

/**
 * Sends the same Back event as backFromOverlay; it exists as a separate entry point for the aspect
 * menu.
 */
private fun aspectMenuBack(
    presentation: MutableState<PlayerPresentationState>,
    playing: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    overlayFocus: FocusRequester,
    listFocus: FocusRequester,
    controlsVisible: Boolean,
    backFocus: FocusRequester,
    settingsFocus: FocusRequester,
    contextMenuFocus: FocusRequester,
    movieDetailFocus: FocusRequester,
    aspectFocus: FocusRequester,
    scope: CoroutineScope,
) {
    dispatch(
        presentation,
        playing,
        coordinator,
        uiState,
        overlayFocus,
        listFocus,
        controlsVisible,
        backFocus,
        settingsFocus,
        contextMenuFocus,
        movieDetailFocus,
        aspectFocus,
        scope,
        PlayerPresentationEvent.Back,
    )
}

private fun launchPlaybackInfo(
    scope: CoroutineScope,
    uiState: State<PlayerUiState>,
    context: Context,
) {
    // Snapshot the current state before launching so the coroutine works on a stable value.
    val request = uiState.value
    // openOriginSurface runs on the captured snapshot inside the coroutine, so this function
    // returns at once, and cancelling scope also cancels the launched work.
    scope.launch {
        request.openOriginSurface(context)
    }
}

/**
 * Drops the sub-second part and shows hours only when there is at least one; hours do not wrap at
 * 24. For example, 3_725_000 gives s=3725, h=1, min=2 and sec=5, so "01:02:05". 59_999 gives
 * "00:59", and 90_000_000 gives "25:00:00". String.format here uses the default locale.
 */
fun formatTimeMs(timeMs: Long): String {
    // Integer division truncates toward zero before the clamp, so -500 becomes 0 and -1500 becomes
    // -1, which clamps to 0; every negative input prints "00:00".
    val s = (timeMs / 1000).coerceAtLeast(0)
    // Minutes are taken modulo 60 because whole hours are printed separately; for s=3725, s/60 is
    // 62, which becomes 2.
    val sec = s % 60
    val min = (s / 60) % 60
    val h = s / 3600
    return if (h > 0) String.format("%02d:%02d:%02d", h, min, sec) else String.format("%02d:%02d", min, sec)
}
