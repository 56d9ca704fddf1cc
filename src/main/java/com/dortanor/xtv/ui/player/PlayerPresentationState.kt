/*
 * Immutable presentation snapshot: the shown layer, the layer and focus to return to, the focused
 * control, an optional seek preview position and an interaction counter.
 */
package com.dortanor.xtv.ui.player

import android.view.KeyEvent as AndroidKeyEvent
import com.dortanor.xtv.player.ContentDomain
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.player.PlayerStatus

internal data class PlayerPresentationState(
    val layer: PlayerLayer = PlayerLayer.HUD,
    val returnLayer: PlayerLayer = PlayerLayer.HUD,
    val originFocus: PlayerFocus = PlayerFocus.ROOT,
    val focusedControl: PlayerFocus = PlayerFocus.ROOT,
    val previewPositionMs: Long? = null,
    val interaction: Int = 0,
) {
    val hudVisible: Boolean get() = layer != PlayerLayer.CLEAN && layer != PlayerLayer.ERROR
    /**
     * While the context menu is open, the tray shows the layer beneath it. For example,
     * CONTEXT_MENU with returnLayer HUD yields HUD.
     */
    val trayLayer: PlayerLayer get() = if (layer == PlayerLayer.CONTEXT_MENU) returnLayer else layer
}

/*
 * Pure functions that drive the player overlay. A reducer takes the current presentation state and
 * one event, and returns the next state plus optional focus and finish requests. Two predicates
 * combine that state with playback status to decide auto-hide and keeping the screen on.
 * playerRemoteAction maps a raw remote key to a PlayerRemoteAction, using the current layer, root
 * focus and content domain.
 */
internal fun reducePlayerPresentation(
    state: PlayerPresentationState,
    event: PlayerPresentationEvent,
): PlayerTransition {
    // Every event bumps interaction, even one that changes nothing else. Branches that build a
    // fresh state carry this counter over, so it never goes backwards.
    val next = state.copy(interaction = state.interaction + 1)
    return when (event) {
        // Reveal only lifts CLEAN to HUD. Any other layer, such as SCRUBBING or an open menu, is
        // left as is.
        PlayerPresentationEvent.Reveal -> PlayerTransition(
            next.copy(layer = if (state.layer == PlayerLayer.CLEAN) PlayerLayer.HUD else state.layer),
        )
        PlayerPresentationEvent.Hide -> PlayerTransition(
            next.copy(layer = PlayerLayer.CLEAN, previewPositionMs = null),
            focus = PlayerFocus.ROOT,
        )
        // NewRequest resets every field to its default but keeps the bumped counter.
        PlayerPresentationEvent.NewRequest -> PlayerTransition(
            PlayerPresentationState(interaction = next.interaction),
            focus = PlayerFocus.ROOT,
        )
        PlayerPresentationEvent.Error -> PlayerTransition(
            next.copy(layer = PlayerLayer.ERROR, previewPositionMs = null),
        )
        is PlayerPresentationEvent.Focus -> PlayerTransition(next.copy(focusedControl = event.control))
        is PlayerPresentationEvent.Preview -> PlayerTransition(
            next.copy(layer = PlayerLayer.SCRUBBING, previewPositionMs = event.positionMs.coerceAtLeast(0L)),
        )
        // Outside SCRUBBING only the counter changes, so a repeated cancel has no further effect.
        PlayerPresentationEvent.CancelPreview -> PlayerTransition(
            if (state.layer == PlayerLayer.SCRUBBING) {
                next.copy(layer = PlayerLayer.HUD, previewPositionMs = null)
            } else {
                next
            },
        )
        is PlayerPresentationEvent.Open -> PlayerTransition(
            next.copy(
                layer = event.layer,
                returnLayer = if (event.layer in setOf(PlayerLayer.CONTEXT_MENU, PlayerLayer.MOVIE_DETAIL)) {
                    // CONTEXT_MENU and MOVIE_DETAIL return to the earlier trayLayer, and
                    // CONTEXT_MENU also keeps the earlier originFocus. Any other opened layer
                    // returns to HUD and records the event's origin.
                    state.trayLayer
                } else {
                    PlayerLayer.HUD
                },
                originFocus = if (event.layer == PlayerLayer.CONTEXT_MENU) state.originFocus else event.origin,
                previewPositionMs = null,
            ),
        )
        // Back unwinds one level. CLEAN or ERROR asks the caller to finish the surface, and HUD
        // drops to CLEAN. SCRUBBING returns to HUD with the timeline focused. Menus go to
        // returnLayer, and any other layer goes to HUD and restores originFocus.
        PlayerPresentationEvent.Back -> when (state.layer) {
            PlayerLayer.CLEAN,
            PlayerLayer.ERROR,
            -> PlayerTransition(next, finishSurface = true)
            PlayerLayer.HUD -> PlayerTransition(
                next.copy(layer = PlayerLayer.CLEAN),
                focus = PlayerFocus.ROOT,
            )
            PlayerLayer.SCRUBBING -> PlayerTransition(
                next.copy(layer = PlayerLayer.HUD, previewPositionMs = null),
                focus = PlayerFocus.TIMELINE,
            )
            PlayerLayer.CONTEXT_MENU,
            PlayerLayer.MOVIE_DETAIL,
            -> PlayerTransition(next.copy(layer = state.returnLayer))
            else -> PlayerTransition(next.copy(layer = PlayerLayer.HUD), focus = state.originFocus)
        }
    }
}

/**
 * Only a playing HUD with focus off the timeline may hide itself. A paused HUD, or one with the
 * timeline focused, stays up.
 */
internal fun playerMayAutoHide(state: PlayerPresentationState, status: PlayerStatus): Boolean =
    status == PlayerStatus.PLAYING &&
        state.layer == PlayerLayer.HUD &&
        state.focusedControl != PlayerFocus.TIMELINE

/**
 * Returns true only in the foreground, with an active mode, and while preparing, buffering,
 * playing or recovering. Any other status returns false.
 */
internal fun playerKeepsScreenOn(
    foreground: Boolean,
    mode: PlaybackMode,
    status: PlayerStatus,
): Boolean =
    foreground &&
        mode != PlaybackMode.INACTIVE &&
        status in setOf(
            PlayerStatus.PREPARING,
            PlayerStatus.BUFFERING,
            PlayerStatus.PLAYING,
            PlayerStatus.RECOVERING,
        )

/**
 * The checks run in order, so Back is handled before anything else. Layers other than CLEAN, HUD
 * and SCRUBBING pass every other key to the child.
 */
internal fun playerRemoteAction(
    keyCode: Int,
    repeat: Int,
    rootFocused: Boolean,
    layer: PlayerLayer,
    domain: ContentDomain,
): PlayerRemoteAction {
    if (keyCode == AndroidKeyEvent.KEYCODE_BACK) {
        // Only the first Back press acts. Repeats from a held key are consumed, so one long press
        // does not unwind several layers.
        return if (repeat == 0) PlayerRemoteAction.BACK else PlayerRemoteAction.CONSUME
    }
    if (layer !in setOf(PlayerLayer.CLEAN, PlayerLayer.HUD, PlayerLayer.SCRUBBING)) {
        return PlayerRemoteAction.CHILD
    }
    // Channel keys act even without root focus, but only for LIVE or VOD_SERIES. For example,
    // CHANNEL_UP with repeat 0 in LIVE gives NEXT, while in another domain it gives CHILD.
    if (keyCode == AndroidKeyEvent.KEYCODE_CHANNEL_UP || keyCode == AndroidKeyEvent.KEYCODE_CHANNEL_DOWN) {
        return when {
            repeat > 0 -> PlayerRemoteAction.CONSUME
            domain == ContentDomain.LIVE || domain == ContentDomain.VOD_SERIES -> {
                if (keyCode == AndroidKeyEvent.KEYCODE_CHANNEL_UP) PlayerRemoteAction.NEXT else PlayerRemoteAction.PREVIOUS
            }
            else -> PlayerRemoteAction.CHILD
        }
    }
    // From here on, keys act on the player only when the root has focus.
    if (!rootFocused) return PlayerRemoteAction.CHILD
    // Repeats of select and vertical keys are consumed so a held key acts once. Left and right
    // repeats still yield their actions on every repeat.
    if (repeat > 0 && keyCode in setOf(
            AndroidKeyEvent.KEYCODE_DPAD_CENTER,
            AndroidKeyEvent.KEYCODE_ENTER,
            AndroidKeyEvent.KEYCODE_NUMPAD_ENTER,
            AndroidKeyEvent.KEYCODE_DPAD_UP,
            AndroidKeyEvent.KEYCODE_DPAD_DOWN,
        )
    ) {
        return PlayerRemoteAction.CONSUME
    }
    return when (keyCode) {
        AndroidKeyEvent.KEYCODE_DPAD_CENTER,
        AndroidKeyEvent.KEYCODE_ENTER,
        AndroidKeyEvent.KEYCODE_NUMPAD_ENTER,
        -> PlayerRemoteAction.TOGGLE
        // In LIVE, Up opens controls and Left/Right step channels. Other domains get the timeline
        // and seek preview instead.
        AndroidKeyEvent.KEYCODE_DPAD_UP -> if (domain == ContentDomain.LIVE) {
            PlayerRemoteAction.CONTROLS
        } else {
            PlayerRemoteAction.TIMELINE
        }
        AndroidKeyEvent.KEYCODE_DPAD_DOWN -> PlayerRemoteAction.EXPLORE
        AndroidKeyEvent.KEYCODE_DPAD_LEFT -> if (domain == ContentDomain.LIVE) {
            PlayerRemoteAction.PREVIOUS
        } else {
            PlayerRemoteAction.PREVIEW_BACK
        }
        AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> if (domain == ContentDomain.LIVE) {
            PlayerRemoteAction.NEXT
        } else {
            PlayerRemoteAction.PREVIEW_FORWARD
        }
        AndroidKeyEvent.KEYCODE_MENU -> PlayerRemoteAction.EXPLORE
        else -> PlayerRemoteAction.CHILD
    }
}
