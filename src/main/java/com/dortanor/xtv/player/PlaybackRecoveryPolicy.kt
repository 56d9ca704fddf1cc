/*
 * Maps a playback failure to a recovery action, letting an HTTP status decide before the player
 * error code.
 */
package com.dortanor.xtv.player

import androidx.media3.common.PlaybackException

fun playbackRecovery(errorCode: Int, httpStatus: Int?): PlaybackRecovery = when {
    httpStatus in setOf(401, 403) -> PlaybackRecovery.REAUTHORIZE
    httpStatus in 500..599 || httpStatus in setOf(408, 429) -> PlaybackRecovery.RETRY_TRANSPORT
    // Any other HTTP status is terminal, so the error code counts only without a status; 404 gives
    // TERMINAL even with a network error code.
    httpStatus != null -> PlaybackRecovery.TERMINAL
    errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> PlaybackRecovery.LIVE_EDGE
    errorCode in setOf(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, PlaybackException.ERROR_CODE_DECODING_FAILED) -> PlaybackRecovery.RESTART_PLAYER
    errorCode in setOf(PlaybackException.ERROR_CODE_IO_UNSPECIFIED, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) -> PlaybackRecovery.RETRY_TRANSPORT
    else -> PlaybackRecovery.TERMINAL
}
