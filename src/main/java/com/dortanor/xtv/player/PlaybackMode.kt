/*
 * Where playback is shown: not at all, as a preview, or fullscreen; SUSPENDED is playback paused
 * when the host went to the background, waiting to be resumed or dismissed.
 */
package com.dortanor.xtv.player

enum class PlaybackMode { INACTIVE, PREVIEW, FULLSCREEN, SUSPENDED }
