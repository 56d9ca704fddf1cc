package com.dortanor.xtv.ui.epg

/**
 * The two ways live playback is shown: as a preview or fullscreen.
 */
enum class PlaybackMode { PREVIEW, FULLSCREEN }
