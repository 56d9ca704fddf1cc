/*
 * Lists six transport control glyphs: play, pause, previous, next and two skips.
 */
package com.dortanor.xtv.ui.player

enum class CinemaTransportGlyph {
    PLAY,
    PAUSE,
    PREVIOUS,
    NEXT,
    BACK_TEN,
    FORWARD_TEN,
}
