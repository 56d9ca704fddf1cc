/*
 * Result of one presentation event: the next presentation state, the control to focus afterwards
 * (null for no focus move) and whether the player surface should be left.
 */
package com.dortanor.xtv.ui.player

internal data class PlayerTransition(
    val state: PlayerPresentationState,
    val focus: PlayerFocus? = null,
    val finishSurface: Boolean = false,
)
