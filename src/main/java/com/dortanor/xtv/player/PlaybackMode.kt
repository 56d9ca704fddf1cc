/*
 * Where playback is shown: not at all, as a preview, or fullscreen.
 */
package com.dortanor.xtv.player

enum class PlaybackMode { INACTIVE, PREVIEW, FULLSCREEN }
