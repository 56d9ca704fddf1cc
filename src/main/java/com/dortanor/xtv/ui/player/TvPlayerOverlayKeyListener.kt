/*
 * Turns remote-control keys on the player overlay into playback and overlay actions. Compose key
 * events are unwrapped to the Android event. Releases are only consumed or passed on, and each
 * press is mapped to a PlayerRemoteAction by playerRemoteAction, using the root-focus flag, the
 * current overlay layer and the content domain. Every action except BACK first dispatches Reveal,
 * then its branch calls the coordinator, opens a panel, previews a seek or runs the back handler.
 * The Boolean result tells Compose whether the key was consumed.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import com.dortanor.xtv.player.ContentDomain
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState

import kotlin.collections.setOf
import kotlin.ranges.coerceIn

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the overlay's shared state, focus requesters and scope so it can pass them on to dispatch,
 * openTracks, openGuide, openContentTray and restorePlayerFocus.
 */
internal class TvPlayerOverlayKeyListener(
    private val coordinator: PlaybackCoordinator,
    private val handleBackPress: () -> Unit,
    private val playFocusRequester: FocusRequester,
    private val hasTracks: Boolean,
    private val presentationState: MutableState<PlayerPresentationState>,
    private val rootFocusedState: MutableState<Boolean>,
    private val uiState: State<PlayerUiState>,
    private val canReturnToLivePreview: Boolean,
    private val progressFocusRequester: FocusRequester,
    private val audioFocusRequester: FocusRequester,
    private val hudFocusRequester: FocusRequester,
    private val formatFocusRequester: FocusRequester,
    private val channelsFocusRequester: FocusRequester,
    private val exploreFocusRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val seekFocusPendingState: MutableState<Boolean>,
    private val browse: PlayerBrowseViewModel,
) : (KeyEvent) -> Boolean {
    /**
     * Compose expects true for a consumed key; the work is done on the platform event so key
     * codes, actions and repeat counts can be read directly.
     */
    override fun invoke(event: KeyEvent) = onKeyEvent(event.nativeKeyEvent)

    fun onKeyEvent(event: android.view.KeyEvent): Boolean {
        val keyCode = event.keyCode
        // A release never triggers an action. BACK releases are always consumed, and centre, enter
        // and numpad-enter releases are consumed only while the root holds focus. Every other
        // release returns false and passes on.
        if (event.action == android.view.KeyEvent.ACTION_UP) {
            return keyCode == android.view.KeyEvent.KEYCODE_BACK ||
                (
                    rootFocusedState.value &&
                        keyCode in setOf(
                            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                            android.view.KeyEvent.KEYCODE_ENTER,
                            android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
                        )
                    )
        }
        // Anything other than a press or a release, such as a multiple-key action, is not handled.
        if (event.action != android.view.KeyEvent.ACTION_DOWN) return false
        // The action is resolved before Reveal is dispatched, so the mapping sees the overlay
        // layer as it was before this key press. The repeat count lets a held key map differently
        // from a first press.
        val action = playerRemoteAction(
            keyCode = keyCode,
            repeat = event.repeatCount,
            rootFocused = rootFocusedState.value,
            layer = presentationState.value.layer,
            domain = uiState.value.domain,
        )
        // Every action except back reveals the overlay first.
        if (action != PlayerRemoteAction.BACK) {
            // Reveal goes out before the branch below, so a Preview or a panel opening always
            // follows it.
            dispatch(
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
                PlayerPresentationEvent.Reveal,
            )
        }
        // The when is an expression without an else, so it must cover every PlayerRemoteAction;
        // adding a value forces a new branch here.
        return when (action) {
            PlayerRemoteAction.CONTROLS -> {
                // Without tracks the key is still consumed after Reveal, so it does nothing
                // visible beyond showing the overlay.
                if (hasTracks) {
                    openTracks(
                        rootFocusedState,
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
                true
            }
            PlayerRemoteAction.TOGGLE -> {
                coordinator.togglePlayPause()
                true
            }
            PlayerRemoteAction.NEXT -> {
                // Live content changes channel. Other content moves to the next episode only when
                // uiState reports one; otherwise the press is swallowed.
                if (uiState.value.domain == ContentDomain.LIVE) {
                    coordinator.channelUp()
                } else {
                    if (uiState.value.hasNextEpisode) coordinator.playNextEpisode()
                }
                true
            }
            PlayerRemoteAction.PREVIOUS -> {
                if (uiState.value.domain == ContentDomain.LIVE) {
                    coordinator.channelDown()
                } else {
                    if (uiState.value.hasPreviousEpisode) coordinator.playPreviousEpisode()
                }
                true
            }
            PlayerRemoteAction.PREVIEW_BACK,
            PlayerRemoteAction.PREVIEW_FORWARD,
            PlayerRemoteAction.TIMELINE,
            -> {
                // A duration of zero or less means no seekable timeline, so focus is restored
                // instead of previewing.
                if (uiState.value.durationMs > 0L) {
                    if (action != PlayerRemoteAction.TIMELINE) {
                        // Both directions step 10 seconds. For example, at 5_000 ms going back
                        // gives -5_000, which is clamped to 0. At 95_000 ms going forward in a
                        // 100_000 ms item gives 105_000, which is clamped to 100_000.
                        val delta =
                            if (action == PlayerRemoteAction.PREVIEW_FORWARD) {
                                10_000L
                            } else {
                                -10_000L
                            }
                        dispatch(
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
                            PlayerPresentationEvent.Preview(
                                (uiState.value.currentPositionMs + delta).coerceIn(0L, uiState.value.durationMs),
                            ),
                        )
                    }
                    // Set for TIMELINE as well, which previews nothing but still marks that seek
                    // focus is wanted.
                    seekFocusPendingState.value = true
                } else {
                    scope.restorePlayerFocus(coordinator, playFocusRequester)
                }
                true
            }
            // Returning false lets the event continue to other handlers, even though Reveal has
            // already been dispatched.
            PlayerRemoteAction.CHILD -> {
                false
            }
            PlayerRemoteAction.EXPLORE -> {
                // Live content opens the guide and anything else opens the content tray; both get
                // false as their final argument.
                if (uiState.value.domain == ContentDomain.LIVE) {
                    openGuide(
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
                        false,
                    )
                } else {
                    openContentTray(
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
                        false,
                    )
                }
                true
            }
            // Reveal is skipped for this action, so the back handler runs against the overlay
            // exactly as it was.
            PlayerRemoteAction.BACK -> {
                handleBackPress()
                true
            }
            // Swallows the key after Reveal, so it reaches no other handler.
            PlayerRemoteAction.CONSUME -> {
                true
            }
        }
    }
}
