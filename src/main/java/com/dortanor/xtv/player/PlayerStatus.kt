/*
 * Lifecycle states a player reports, from idle through playback to release.
 */
package com.dortanor.xtv.player

enum class PlayerStatus { IDLE, PREPARING, BUFFERING, READY, PLAYING, PAUSED, RECOVERING, ENDED, ERROR, RELEASING }
