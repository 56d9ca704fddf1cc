/*
 * Connects the TV player overlay's Compose state to playback and focus handling. Every overlay
 * action becomes a PlayerPresentationEvent passed to dispatch, which runs it through
 * reducePlayerPresentation, stores the new state, and then either leaves the player or moves focus
 * to a target two frames later. The open and close helpers only choose the layer and the focus
 * they ask for. createPlayerView builds the video view once, and updatePlayerView brings it back
 * in line with the current mode on each update. In both, the coordinator's player is attached only
 * while the mode is FULLSCREEN.
 */
package com.dortanor.xtv.ui.player

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.ui.PlayerView
import com.dortanor.xtv.R
import com.dortanor.xtv.performance.SurfaceMode
import com.dortanor.xtv.player.ContentDomain
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.player.PlayerStatus
import com.dortanor.xtv.player.PlayerUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun presentationOf(state: MutableState<PlayerPresentationState>): PlayerPresentationState = state.value

private fun aspectModeOf(state: MutableState<VodAspectMode>): VodAspectMode = state.value

private fun textOf(state: MutableState<String>): String = state.value

private fun isTracksVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setTracksVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGuideVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setGuideVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun intOf(state: MutableState<Int>): Int = state.value

private fun setIntValue(state: MutableState<Int>, value: Int) { state.value = value }

// Requests focus after two frames unless playback has failed.
private fun CoroutineScope.restorePlayerFocus(coordinator: PlaybackCoordinator, requester: FocusRequester) {
    launch {
        // Each withFrameNanos suspends until the next frame. This lets the recomposition caused by
        // the new presentation state run before focus is requested.
        withFrameNanos {}
        withFrameNanos {}
        // runCatching swallows the exception requestFocus throws when the requester is not
        // attached to any composed node. This happens, for example, when the target control is not
        // on screen.
        if (coordinator.playbackState.value.status != PlayerStatus.ERROR) runCatching { requester.requestFocus() }
    }
}

private fun leavePlayer(collapseLive: Boolean, coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>) {
    // Only live content with collapseLive set shrinks back to the preview. VOD content always
    // stops, whatever collapseLive says.
    if (uiStateOf(uiState).domain == ContentDomain.LIVE && collapseLive) coordinator.collapseLiveToPreview() else coordinator.stop()
}

// Applies the event to the presentation state, then either leaves the player or moves focus to the requested target.
private fun dispatch(
    presentation: MutableState<PlayerPresentationState>,
    collapseLive: Boolean,
    coordinator: PlaybackCoordinator,
    uiState: State<PlayerUiState>,
    timelineFocus: FocusRequester,
    playFocus: FocusRequester,
    audioAvailable: Boolean,
    audioFocus: FocusRequester,
    rootFocus: FocusRequester,
    formatFocus: FocusRequester,
    channelsFocus: FocusRequester,
    exploreFocus: FocusRequester,
    scope: CoroutineScope,
    event: PlayerPresentationEvent,
) {
    // The new state is stored before exiting or moving focus, so the layer change is already
    // recorded when the coordinator is stopped or the focus coroutine runs.
    val transition = reducePlayerPresentation(presentationOf(presentation), event)
    setPresentation(presentation, transition.state)
    if (transition.exit) {
        leavePlayer(collapseLive, coordinator, uiState)
    } else {
        // A null restore means the transition asks for no focus move, so nothing is launched.
        val restore = transition.restore ?: return
        val target = when (restore) {
            PlayerFocus.TIMELINE -> timelineFocus
            PlayerFocus.PLAY -> playFocus
            // When no audio control is available, an AUDIO request falls back to the root
            // requester rather than to a requester that may not be attached.
            PlayerFocus.AUDIO -> if (audioAvailable) audioFocus else rootFocus
            PlayerFocus.FORMAT -> formatFocus
            PlayerFocus.CHANNELS -> channelsFocus
            PlayerFocus.EXPLORE -> exploreFocus
            else -> rootFocus
        }
        // The focus move is launched in scope and runs after dispatch returns.
        scope.restorePlayerFocus(coordinator, target)
    }
}

/**
 * closeTracks and closeGuide send the same Back event. The reducer decides from the current state
 * which layer closes or whether the player exits, not from which wrapper was called.
 */
private fun closeTracks(presentation: MutableState<PlayerPresentationState>, collapseLive: Boolean, coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>, timelineFocus: FocusRequester, playFocus: FocusRequester, audioAvailable: Boolean, audioFocus: FocusRequester, rootFocus: FocusRequester, formatFocus: FocusRequester, channelsFocus: FocusRequester, exploreFocus: FocusRequester, scope: CoroutineScope) {
    dispatch(presentation, collapseLive, coordinator, uiState, timelineFocus, playFocus, audioAvailable, audioFocus, rootFocus, formatFocus, channelsFocus, exploreFocus, scope, PlayerPresentationEvent.Back)
}

private fun closeGuide(presentation: MutableState<PlayerPresentationState>, collapseLive: Boolean, coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>, timelineFocus: FocusRequester, playFocus: FocusRequester, audioAvailable: Boolean, audioFocus: FocusRequester, rootFocus: FocusRequester, formatFocus: FocusRequester, channelsFocus: FocusRequester, exploreFocus: FocusRequester, scope: CoroutineScope) {
    dispatch(presentation, collapseLive, coordinator, uiState, timelineFocus, playFocus, audioAvailable, audioFocus, rootFocus, formatFocus, channelsFocus, exploreFocus, scope, PlayerPresentationEvent.Back)
}

private fun openGuide(presentation: MutableState<PlayerPresentationState>, collapseLive: Boolean, coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>, timelineFocus: FocusRequester, playFocus: FocusRequester, audioAvailable: Boolean, audioFocus: FocusRequester, rootFocus: FocusRequester, formatFocus: FocusRequester, channelsFocus: FocusRequester, exploreFocus: FocusRequester, scope: CoroutineScope, focusChannels: Boolean) {
    // When focusChannels is true, focus goes to the channel list. When it is false, focus goes to
    // the root, for example when the guide is opened without focus being handed to it.
    dispatch(presentation, collapseLive, coordinator, uiState, timelineFocus, playFocus, audioAvailable, audioFocus, rootFocus, formatFocus, channelsFocus, exploreFocus, scope,
        PlayerPresentationEvent.Open(PlayerLayer.CHANNELS, if (focusChannels) PlayerFocus.CHANNELS else PlayerFocus.ROOT))
}

private fun openTracks(tracksVisible: MutableState<Boolean>, presentation: MutableState<PlayerPresentationState>, collapseLive: Boolean, coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>, timelineFocus: FocusRequester, playFocus: FocusRequester, audioAvailable: Boolean, audioFocus: FocusRequester, rootFocus: FocusRequester, formatFocus: FocusRequester, channelsFocus: FocusRequester, exploreFocus: FocusRequester, scope: CoroutineScope) {
    // tracksVisible is only read here. If the tracks layer is already showing, ROOT is requested;
    // otherwise focus goes to the audio control.
    dispatch(presentation, collapseLive, coordinator, uiState, timelineFocus, playFocus, audioAvailable, audioFocus, rootFocus, formatFocus, channelsFocus, exploreFocus, scope,
        PlayerPresentationEvent.Open(PlayerLayer.TRACKS, if (isTracksVisible(tracksVisible)) PlayerFocus.ROOT else PlayerFocus.AUDIO))
}

// The format layer is not offered for live content.
private fun openFormat(uiState: State<PlayerUiState>, presentation: MutableState<PlayerPresentationState>, collapseLive: Boolean, coordinator: PlaybackCoordinator, timelineFocus: FocusRequester, playFocus: FocusRequester, audioAvailable: Boolean, audioFocus: FocusRequester, rootFocus: FocusRequester, formatFocus: FocusRequester, channelsFocus: FocusRequester, exploreFocus: FocusRequester, scope: CoroutineScope) {
    if (uiStateOf(uiState).domain != ContentDomain.LIVE) {
        dispatch(presentation, collapseLive, coordinator, uiState, timelineFocus, playFocus, audioAvailable, audioFocus, rootFocus, formatFocus, channelsFocus, exploreFocus, scope,
            PlayerPresentationEvent.Open(PlayerLayer.FORMAT, PlayerFocus.FORMAT))
    }
}

// Series open the episode tray; everything else opens the movie tray, loading movies first.
private fun openContentTray(model: PlayerBrowseViewModel, uiState: State<PlayerUiState>, presentation: MutableState<PlayerPresentationState>, collapseLive: Boolean, coordinator: PlaybackCoordinator, timelineFocus: FocusRequester, playFocus: FocusRequester, audioAvailable: Boolean, audioFocus: FocusRequester, rootFocus: FocusRequester, formatFocus: FocusRequester, channelsFocus: FocusRequester, exploreFocus: FocusRequester, scope: CoroutineScope, focusExplore: Boolean) {
    // A VOD_SERIES item maps to EPISODES. Any other domain, including LIVE, maps to MOVIES.
    val layer = if (uiStateOf(uiState).domain == ContentDomain.VOD_SERIES) PlayerLayer.EPISODES else PlayerLayer.MOVIES
    // loadMovies is called before the event is dispatched, so the movie request starts before the
    // tray opens. It runs on every open of the movie tray.
    if (layer == PlayerLayer.MOVIES) model.loadMovies()
    dispatch(presentation, collapseLive, coordinator, uiState, timelineFocus, playFocus, audioAvailable, audioFocus, rootFocus, formatFocus, channelsFocus, exploreFocus, scope,
        PlayerPresentationEvent.Open(layer, if (focusExplore) PlayerFocus.EXPLORE else PlayerFocus.ROOT))
}

private fun createPlayerView(surfaceMode: State<SurfaceMode>, coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>, aspectMode: MutableState<VodAspectMode>, ctx: Context): PlayerView {
    // The layout is chosen only when the view is created. updatePlayerView never swaps layouts, so
    // a later change to surfaceMode does not affect an existing view.
    val layout = if (surfaceMode.value == SurfaceMode.TEXTURE_VIEW) R.layout.view_player_texture else R.layout.view_player_surface
    return (LayoutInflater.from(ctx).inflate(layout, null) as PlayerView).apply {
        // Outside fullscreen the view starts with no player. updatePlayerView attaches one once
        // the mode becomes FULLSCREEN.
        player = if (uiStateOf(uiState).mode == PlaybackMode.FULLSCREEN) coordinator.player else null
        useController = false
        // Neither the view nor any of its children can take focus, so D-pad focus stays with the
        // Compose overlay controls.
        isFocusable = false
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
        // The shutter and background are both black, so no other color shows while no video frame
        // is drawn.
        setShutterBackgroundColor(Color.BLACK)
        setBackgroundColor(Color.BLACK)
        resizeMode = aspectModeOf(aspectMode).resizeMode
        setEnableComposeSurfaceSyncWorkaround(true)
    }
}

private fun updatePlayerView(coordinator: PlaybackCoordinator, uiState: State<PlayerUiState>, aspectMode: MutableState<VodAspectMode>, playerView: PlayerView) {
    // Visibility is reported on every update and keyed by this view's identity hash. This lets the
    // coordinator tell separate PlayerView instances apart. The flag is true only in FULLSCREEN.
    coordinator.reportVideoOutputVisibility(System.identityHashCode(playerView), uiStateOf(uiState).mode == PlaybackMode.FULLSCREEN)
    // The mode is compared first, so an unchanged resize mode is not reassigned on every update.
    if (playerView.resizeMode != aspectMode.value.resizeMode) playerView.resizeMode = aspectMode.value.resizeMode
    if (uiStateOf(uiState).mode == PlaybackMode.FULLSCREEN) {
        // The identity check skips reassigning a player that is already attached. It rebinds only
        // when the coordinator's player instance differs.
        if (playerView.player !== coordinator.player) playerView.player = coordinator.player
    } else {
        // Outside fullscreen the player is always detached from this view, even if it is already
        // null.
        playerView.player = null
    }
}
