/*
 * Enumerates the player focus positions the UI can track.
 */
package com.dortanor.xtv.ui.player

internal enum class PlayerFocus {
    ROOT,
    TIMELINE,
    PLAY,
    AUDIO,
    CHANNELS,
    EXPLORE,
    FORMAT,
}
