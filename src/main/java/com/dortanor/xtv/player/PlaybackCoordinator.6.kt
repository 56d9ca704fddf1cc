/*
 * Keeps the player's UI state in one state flow and reacts to playback errors. When an error
 * arrives while the app is in the foreground and playback is wanted, handlePlaybackError pulls any
 * HTTP response code out of the error's cause chain and passes both codes to playbackRecovery;
 * otherwise the state is only marked paused. For live channels, recoverCanonicalLiveSource asks
 * contentRepository for a replacement URL in a coroutine. That work is tagged with the active
 * session id, so a result that arrives after the user has moved on is dropped.
 */
package com.dortanor.xtv.player

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlaybackCoordinator {
    companion object {
        @Volatile
        private var INSTANCE: PlaybackCoordinator? = null
    }

    /**
     * Every transition replaces the whole value through copy, so collectors always see a single
     * consistent snapshot.
     */
    private val _playbackState = MutableStateFlow(PlayerUiState())

    private val scope: CoroutineScope
    private var retryJob: Job? = null
    private var sourceFallbackJob: Job? = null
    /**
     * Once this reaches 2, recoverCanonicalLiveSource refuses further fallbacks.
     */
    private var sourceFallbackAttempts = 0
    private var sourceFallbackChannelId: String? = null
    private var isForeground = false
    /**
     * Captured before recovery work is launched and compared afterwards; a different value means a
     * newer session began, so stale results are discarded.
     */
    private var activeSessionId: String? = null

    // Asks the repository for a replacement stream of a live channel after a source failure,
    // at most twice per channel, and never for auth or rate-limit HTTP errors.
    private fun recoverCanonicalLiveSource(error: PlaybackException): Boolean {
        val current = _playbackState.value
        val channelId = current.contentId ?: return false
        val originalUrl = current.streamUrl ?: return false
        val live = current.domain == ContentDomain.LIVE
        // Live content counts as canonical when its id has one of these prefixes or the repository
        // already holds feedback for its URL.
        val canonical = live && (channelId.startsWith("canonical:") || channelId.startsWith("r02_") || contentRepository.hasLivePlaybackFeedback(originalUrl))
        if (!live || !canonical || error.errorCode !in setOf(2000, 2001, 2002, 2003, 2004, 3001, 3002, 3003, 3004, 4001, 4002, 4003, 4004, 4005) || sourceFallbackAttempts >= 2) return false
        // Walks the error, its cause, that cause's cause and so on, and takes the first
        // InvalidResponseCodeException; with none, the status is null and the check below passes.
        val httpStatus = generateSequence<Throwable>(error) { it.cause }.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode
        if (httpStatus in setOf(401, 403, 429)) return false
        sourceFallbackAttempts += 1
        sourceFallbackChannelId = channelId
        // Cancelling the pending retry here, and the previous fallback job below, leaves only one
        // recovery running at a time.
        retryJob?.cancel()
        val sessionId = activeSessionId
        _playbackState.value = current.copy(status = PlayerStatus.RECOVERING, error = null, isPlaying = false, sourceFallbackAttempts = sourceFallbackAttempts)
        Log.w("XTV_PLAYBACK", "canonical_source_failure code=${error.errorCode} attempt=$sourceFallbackAttempts")
        sourceFallbackJob?.cancel()
        sourceFallbackJob = scope.launch {
            try {
                val reported = contentRepository.reportLivePlaybackFailure(channelId, originalUrl)
                if (!reported) { reportExternalError("No hay recuperación disponible para esta señal."); return@launch }
                Log.i("XTV_PLAYBACK", "canonical_feedback_accepted")
                val candidateUrl = contentRepository.getLivePlaybackUrl(channelId)
                // All three must hold; for example, if the user switched channels while the URL
                // was being fetched, the candidate is ignored.
                val stillCurrent = isActive && activeSessionId == sessionId && _playbackState.value.contentId == channelId
                Log.i("XTV_PLAYBACK", "canonical_candidate_received current=$stillCurrent")
                if (stillCurrent) {
                    tuneLiveChannel(
                        channelId = channelId,
                        channelName = current.title ?: "En directo",
                        streamUrl = candidateUrl,
                        enterFullscreen = current.mode == PlaybackMode.FULLSCREEN,
                        origin = current.originSurface
                    )
                    Log.i("XTV_PLAYBACK", "canonical_candidate_applied")
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling this job is not reported to the user as a recovery
                // failure.
                throw e
            } catch (e: Exception) {
                Log.w("XTV_PLAYBACK", "canonical_fallback_failed type=${e::class.java.simpleName}")
                if (activeSessionId == sessionId && _playbackState.value.contentId == channelId) {
                    reportExternalError("No se pudo recuperar esta señal. Selecciona otro canal.")
                }
            }
        }
        return true
    }

    private fun handlePlaybackError(error: PlaybackException) {
        // Errors in the background or while paused are not retried; the state becomes PAUSED
        // instead.
        if (!isForeground || !player.playWhenReady) {
            _playbackState.value = _playbackState.value.copy(status = PlayerStatus.PAUSED)
            return
        }
        val httpError = generateSequence<Throwable>(error) { it.cause }.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
        recover(playbackRecovery(error.errorCode, httpError?.responseCode))
    }

}
