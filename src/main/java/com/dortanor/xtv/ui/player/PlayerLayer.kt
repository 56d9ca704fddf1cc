/*
 * Enumerates the overlays or modes the player screen can be showing.
 */
package com.dortanor.xtv.ui.player

internal enum class PlayerLayer {
    CLEAN,
    HUD,
    SCRUBBING,
    CHANNELS,
    EPISODES,
    MOVIES,
    MOVIE_DETAIL,
    TRACKS,
    FORMAT,
    CONTEXT_MENU,
    ERROR,
}
