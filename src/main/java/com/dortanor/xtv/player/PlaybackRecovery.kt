/*
 * Recovery actions a playback failure can map to, ending in terminal.
 */
package com.dortanor.xtv.player

enum class PlaybackRecovery { RETRY_TRANSPORT, REAUTHORIZE, LIVE_EDGE, RESTART_PLAYER, TERMINAL }
