/*
 * Keeps one process-wide playback state flow and reacts to failures and stalls in it. recover asks
 * the self-healing policy for an action from the failure kind, the retry count and whether the
 * current request has grown stale. It then marks the state RECOVERING or ERROR and, for most
 * actions, restarts the player after a delay on a main-thread scope. watchForStall is polled to
 * time how long buffering or preparing lasts and passes long stalls to recover as a transport
 * retry. manualRetry re-issues the current request according to its domain, and delayed jobs act
 * only while the session they were scheduled for is still current.
 */
package com.dortanor.xtv.player

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

// Recovery from playback failures, stall detection, manual retry of the current
// request, and the setters for the focused and preview channels.
@UnstableApi
@Suppress("unused")
class PlaybackCoordinator private constructor(private val appContext: Context) {
    /**
     * Stall detection runs only while this is true.
     */
    private var foreground = false
    /**
     * Holds the one pending delayed recovery; each action that schedules a job cancels the
     * previous job first.
     */
    private var retryJob: Job? = null
    /**
     * While this job is active, manualRetry does nothing and stall timing is suspended.
     */
    private var resolutionJob: Job? = null
    private var activeSeriesId: String? = null
    private var activeSeriesTitle: String? = null
    /**
     * When set, manualRetry runs this instead of rebuilding the request from the state.
     */
    private var pendingAuthorizationRetry: (() -> Unit)? = null
    /**
     * Start time on the elapsedRealtime clock, passed to the policy to judge whether the request
     * has gone stale.
     */
    private var requestStartedAtMillis = 0L
    /**
     * Zero means no stall is being timed; otherwise the elapsedRealtime at which the current stall
     * was first seen.
     */
    private var stalledSinceMs = 0L
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate runs
     * launches at once when already on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Searched by episode id in manualRetry to recover the file extension for the episode.
     */
    private var episodeEntries: List<EpisodePlaybackEntry> = emptyList()
    private var activeSeriesOrigin: String? = null
    private var activeMovieExtension: String? = null
    /**
     * Delayed jobs compare this with the state's currentSessionId and skip their work when they
     * differ.
     */
    private var activeSessionId: String? = null
    /**
     * Stall detection applies only while the player's current media item has this id.
     */
    private var activeRequestId: String? = null
    private val healing = SelfHealingPolicy()
    private val C_TIME_UNSET = C.TIME_UNSET
    private val _playbackState = MutableStateFlow(PlayerUiState())

    companion object {
        private const val TAG = "XTV_PLAYBACK"

        @Volatile
        private var INSTANCE: PlaybackCoordinator? = null

        // Double-checked locking on the volatile field creates the instance only once. It keeps
        // the application context rather than the caller's, so the singleton does not hold on to
        // the context that was passed in.
        fun getInstance(context: Context): PlaybackCoordinator =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: PlaybackCoordinator(context.applicationContext).also { INSTANCE = it }
            }
    }

    /**
     * Aplica la acción de auto-recuperación que [healing] decide para el
     * fallo reportado sobre el contenido actual.
     */
    private fun recover(recovery: PlaybackRecovery) {
        val state = _playbackState.value
        val isLive = state.domain == ContentDomain.LIVE
        // The key joins domain and id, so a live item with id 42 is tracked as LIVE::42.
        val contentKey = "${state.domain}::${state.contentId}"
        healing.track(contentKey)
        val ticketExpired = healing.ticketStale(
            requestStartedAtMillis,
            SystemClock.elapsedRealtime(),
        )
        // The chosen action depends on the failure kind, the retries already counted in the state,
        // and whether the ticket is stale.
        when (healing.decide(recovery, state.retryCount, ticketExpired)) {
            SelfHealingPolicy.Action.TRANSPORT_RETRY -> {
                // The count is saved before the delay, so a state with retryCount 2 becomes 3 and
                // any later failure is decided with 3.
                val nextRetry = state.retryCount + 1
                _playbackState.value = state.copy(
                    status = PlayerStatus.RECOVERING,
                    retryCount = nextRetry,
                )
                retryJob?.cancel()
                retryJob = scope.launch {
                    delay(healing.transportRetryDelayMs(isLive, nextRetry))
                    // The job does nothing if it was cancelled or the session changed while it
                    // waited.
                    if (isActive && activeSessionId == _playbackState.value.currentSessionId) {
                        player.prepare()
                        player.playWhenReady = true
                    }
                }
            }

            SelfHealingPolicy.Action.REAUTHORIZE -> {
                val attempt = healing.consumeReauthorization()
                val contentId = state.contentId
                val failedUrl = state.streamUrl
                // For VOD, the playhead clamped at zero is written into the state so that
                // manualRetry resumes from it. Live keeps the stored value.
                val resumePosition = if (isLive) state.currentPositionMs
                else player.currentPosition.coerceAtLeast(0L)
                _playbackState.value = state.copy(
                    status = PlayerStatus.RECOVERING,
                    currentPositionMs = resumePosition,
                )
                Log.i(TAG, "auto_reauthorize attempt=$attempt domain=${state.domain}")
                retryJob?.cancel()
                retryJob = scope.launch {
                    delay(healing.reauthorizationDelayMs(attempt))
                    if (contentId != null && failedUrl != null &&
                        healing.shouldReportSourceFailure(isLive, attempt)
                    ) {
                        // A failed report is swallowed so that the retry below still runs.
                        runCatching {
                            contentRepository.reportLivePlaybackFailure(contentId, failedUrl)
                        }
                    }
                    if (isActive && activeSessionId == _playbackState.value.currentSessionId) {
                        // manualRetry resolves the request again and reuses the position saved
                        // just above.
                        manualRetry()
                    }
                }
            }

            SelfHealingPolicy.Action.LIVE_EDGE -> {
                Log.i(TAG, "live_edge_recover domain=${state.domain}")
                _playbackState.value = state.copy(
                    status = PlayerStatus.RECOVERING,
                )
                // Seeks to the default position and prepares again at once, without a delay or a
                // session check.
                player.seekToDefaultPosition()
                player.prepare()
                player.playWhenReady = true
            }

            SelfHealingPolicy.Action.RESTART_PLAYER -> {
                Log.i(TAG, "decoder_restart domain=${state.domain}")
                // Live uses TIME_UNSET as a marker so the job seeks to the default position; VOD
                // captures the playhead now, before the 300 ms wait.
                val resumePosition = when {
                    isLive -> C_TIME_UNSET
                    else -> player.currentPosition.coerceAtLeast(0L)
                }
                _playbackState.value = state.copy(
                    status = PlayerStatus.RECOVERING,
                )
                retryJob?.cancel()
                retryJob = scope.launch {
                    delay(300)
                    if (isActive && activeSessionId == _playbackState.value.currentSessionId) {
                        if (resumePosition != C_TIME_UNSET) {
                            player.seekTo(resumePosition)
                        } else {
                            player.seekToDefaultPosition()
                        }
                        player.prepare()
                        player.playWhenReady = true
                    }
                }
            }

            SelfHealingPolicy.Action.GIVE_UP -> {
                // The message depends on the failure kind reported, not on the action chosen.
                val message = if (recovery == PlaybackRecovery.REAUTHORIZE) {
                    "La fuente rechazó esta reproducción. Reintentar solicitará una autorización nueva."
                } else {
                    "No se pudo reproducir la señal. Intenta de nuevo o selecciona otro contenido."
                }
                _playbackState.value = state.copy(
                    status = PlayerStatus.ERROR,
                    errorMessage = message,
                )
            }
        }
    }

    private fun watchForStall() {
        val state = _playbackState.value
        // Only buffering and preparing count as stuck; any other status resets the timer.
        val stuck = state.status == PlayerStatus.BUFFERING ||
            state.status == PlayerStatus.PREPARING
        // Stalls are ignored in the background, when playback is not requested, with no content,
        // during a resolution, or when the player holds another request's item.
        val eligible = foreground && player.playWhenReady &&
            state.domain != ContentDomain.NONE &&
            (resolutionJob?.isActive != true) &&
            (player.currentMediaItem?.mediaId == activeRequestId)
        val nowMs = SystemClock.elapsedRealtime()
        if (!stuck || !eligible) {
            stalledSinceMs = 0L
            return
        }
        // The first stuck poll only starts the clock. A later poll, say 15,000 ms after one at
        // 10,000 ms, sees 5,000 ms elapsed and compares that with the domain's limit.
        if (stalledSinceMs == 0L) {
            stalledSinceMs = nowMs
            return
        }
        if (nowMs - stalledSinceMs >= healing.stallLimitMs(state.domain == ContentDomain.LIVE)) {
            // The timer is reset before recovery, so the next stall is timed from zero.
            stalledSinceMs = 0L
            Log.w(TAG, "stall_detected domain=${state.domain}")
            recover(PlaybackRecovery.RETRY_TRANSPORT)
        }
    }

    fun manualRetry() {
        // A pending authorization retry takes priority and ends the call; without a content id,
        // nothing is retried.
        if (resolutionJob?.isActive == true) return
        pendingAuthorizationRetry?.let { retry ->
            retry()
            return
        }
        val state = _playbackState.value
        val contentId = state.contentId ?: return
        val contentTitle = state.title ?: "Contenido"
        when (state.domain) {
            ContentDomain.LIVE -> requestLive(
                channelId = contentId,
                title = contentTitle,
                fullscreen = state.mode == PlaybackMode.FULLSCREEN,
                origin = state.originSurface,
            )
            ContentDomain.VOD_MOVIE -> requestMovie(
                contentId,
                contentTitle,
                activeMovieExtension,
                state.originSurface,
                state.currentPositionMs,
            )
            ContentDomain.VOD_SERIES -> {
                val seriesId = activeSeriesId ?: return
                val seriesTitle = activeSeriesTitle ?: contentTitle
                val entry = episodeEntries.firstOrNull { it.id == contentId }
                // If the episode is not found in the entries, the extension falls back to mp4.
                val extension = entry?.extension ?: "mp4"
                resolveAuthorized(
                    resolve = { contentRepository.getEpisodePlaybackUrl(contentId, extension) },
                    prepare = { url ->
                        playEpisode(
                            seriesId,
                            contentId,
                            seriesTitle,
                            state.subtitle ?: contentTitle,
                            url,
                            state.currentPositionMs,
                            activeSeriesOrigin,
                            episodeEntries,
                        )
                    },
                )
            }
            // With no content domain there is nothing to retry.
            ContentDomain.NONE -> Unit
        }
    }

    fun setFocusedChannel(channelId: String) {
        // Only the focused id changes; the rest of the state is copied as it is.
        _playbackState.value = _playbackState.value.copy(focusedChannelId = channelId)
    }

    /**
     * Guarda en el estado de reproducción el canal candidato de la preview.
     */
    fun setPreviewCandidateChannel(channelId: String?) {
        _playbackState.value = _playbackState.value.copy(previewCandidateChannelId = channelId)
    }
}
