/*
 * Coordinates playback: a live request fetches a playback URL through a retrying resolution job,
 * and the player is prepared only if that resolution is still the newest. Resolution,
 * authorization checks, episode switches, zapping and the ticker are separate jobs on one scope on
 * the main dispatcher, and a new request cancels the ones that would compete with it. Two request
 * gates hand out tokens, so a result that arrives after a newer request is dropped. A one-second
 * ticker copies player progress into the UI state and tracks how long playback has run for
 * self-healing.
 */
package com.dortanor.xtv.player

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.dortanor.xtv.data.network.PlaybackUrlPolicy
import com.dortanor.xtv.ui.player.PlayerReturnContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@UnstableApi
class PlaybackCoordinator private constructor() {

    private val _playbackState = MutableStateFlow(PlayerUiState())

    val playbackState: StateFlow<PlayerUiState> = _playbackState
    private val _seriesContext = MutableStateFlow<SeriesPlaybackContext?>(null)
    val seriesContext: StateFlow<SeriesPlaybackContext?> = _seriesContext
    private val _returnContext = MutableStateFlow<PlayerReturnContext?>(null)
    val returnContext: StateFlow<PlayerReturnContext?> = _returnContext
    /**
     * Only progress from the media item whose mediaId equals this value is counted.
     */
    private var activeRequestId: String? = null
    private var vodAuthJob: Job? = null
    private val healing = SelfHealingPolicy()
    /**
     * Zero means no uninterrupted playing run is being timed.
     */
    private var playingSinceMs: Long = 0L
    private var activePlayer: ExoPlayer? = null
    private var episodeSwitchJob: Job? = null
    private var isForeground: Boolean = false
    /**
     * Repeats the last authorized resolution; cleared once a current resolution reaches prepare.
     */
    private var pendingAuthorizationRetry: (() -> Unit)? = null
    private var preparationJob: Job? = null
    private var resolutionJob: Job? = null
    /**
     * Fallback attempts are counted per channel and reset by each live request.
     */
    private var sourceFallbackAttempts: Int = 0
    private var sourceFallbackChannelId: String? = null
    private var sourceFallbackJob: Job? = null
    private var tickerJob: Job? = null
    private var zappingJob: Job? = null
    private val preparationGate = PlaybackRequestGate()
    private val resolutionGate = PlaybackRequestGate()
    /**
     * SupervisorJob keeps one failed job from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * A URL that the policy marks as an API ticket skips this check; any earlier check is
     * cancelled first.
     */
    private fun verifyDirectVod(series: Boolean, contentId: String, extension: String, playbackUrl: String) {
        if (PlaybackUrlPolicy.isApiTicket(playbackUrl)) return
        vodAuthJob?.cancel()
        vodAuthJob = scope.launch {
            val allowed = getContentRepository().verifyPlaybackAllowed(series, contentId, extension)
            // Stops playback only if the checked content is still shown, so a late denial for
            // earlier content can't stop new content.
            if (!allowed && _playbackState.value.contentId == contentId) {
                Log.w("XTV_PLAYBACK", "vod_blocked_by_authorization kind=${if (series) "series" else "movie"}")
                getPlayer().stop()
                reportExternalError("Este contenido no está disponible para este perfil.")
            }
        }
    }

    fun requestLive(channelId: String, title: String, fullscreen: Boolean, origin: String) {
        sourceFallbackJob?.cancel(); sourceFallbackAttempts = 0; sourceFallbackChannelId = channelId
        resolveAuthorized({ getContentRepository().getLivePlaybackUrl(channelId) }) { url ->
            tuneLiveChannel(channelId, title, url, fullscreen, origin)
        }
    }

    private fun resolveAuthorized(
        resolve: suspend () -> String,
        prepare: (String) -> Unit
    ) {
        // Nothing runs in the background, and no retry is stored.
        if (!isForeground) return
        // Stored before the work starts, so a failed resolution can be run again with the same
        // arguments.
        pendingAuthorizationRetry = { resolveAuthorized(resolve, prepare) }
        // Invalidating the preparation gate makes any preparation still in flight stale.
        resolutionJob?.cancel(); episodeSwitchJob?.cancel(); zappingJob?.cancel(); preparationJob?.cancel(); preparationGate.invalidate()
        // The token is checked after the URL arrives; a stale token means the URL is logged and
        // discarded.
        val token = resolutionGate.begin()
        resolutionJob = scope.launch {
            try {
                // The waits of 250 ms and 700 ms are passed as the retry schedule for transient
                // failures.
                val url = retryTransient(listOf(250L, 700L)) { resolve() }
                val current = resolutionGate.isCurrent(token)
                Log.i("XTV_PLAYBACK", "authorized_ticket_received current=$current")
                if (current) { pendingAuthorizationRetry = null; Log.i("XTV_PLAYBACK", "authorized_prepare_start"); prepare(url); Log.i("XTV_PLAYBACK", "authorized_prepare_accepted") }
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation by a newer request isn't reported as a ticket
                // failure.
                throw cancelled
            } catch (error: Exception) {
                val status = ticketFailureStatus(error)
                Log.w("XTV_PLAYBACK", "authorized_prepare_failure stage=ticket type=${error.javaClass.simpleName} http_status=${status ?: "none"}")
                // Only the newest request may pause the player and show an error.
                if (resolutionGate.isCurrent(token)) { activePlayer?.pause(); reportExternalError(ticketFailureMessage(error)) }
            }
        }
    }

    fun rememberReturnContext(context: PlayerReturnContext) { _returnContext.value = context }

    fun captureReturnContext() {
        val current = _playbackState.value
        // Nothing is captured while no content domain is active.
        if (current.domain == ContentDomain.NONE) return
        // An existing context is reused; otherwise the key joins surface and series or content id,
        // e.g. surface "home", no series, content "42" gives "home::42".
        val base = _returnContext.value ?: PlayerReturnContext(
            key = "${current.originSurface}::${current.seriesId ?: current.contentId}",
            originSurface = current.originSurface,
            exactRestoreDestination = current.contentId
        )
        _returnContext.value = base.afterPlayback(current, _seriesContext.value)
    }

    private fun startTicker() {
        tickerJob?.cancel()
        tickerJob = scope.launch {
            var ticks = 0
            while (isActive) {
                delay(1_000)
                observeVideoProgress()
                watchForStall()
                if (getPlayer().isPlaying && getPlayer().currentMediaItem?.mediaId == activeRequestId) {
                    val now = SystemClock.elapsedRealtime()
                    // The first playing tick starts the run, and later ticks ask healing whether
                    // the elapsed time counts as stable.
                    if (playingSinceMs == 0L) playingSinceMs = now
                    else if (healing.isStable(now - playingSinceMs)) healing.markStable()
                } else playingSinceMs = 0L
                if (getPlayer().isPlaying && getPlayer().currentMediaItem?.mediaId == activeRequestId) {
                    // Clamped because the player can report negative values while the position or
                    // duration is unknown.
                    val position = getPlayer().currentPosition.coerceAtLeast(0L)
                    val duration = getPlayer().duration.coerceAtLeast(0L)
                    val buffered = getPlayer().bufferedPosition.coerceAtLeast(0L)
                    _playbackState.value = _playbackState.value.copy(
                        positionMs = position,
                        durationMs = duration,
                        bufferedPositionMs = buffered
                    )
                    // Counts only playing ticks, so progress is saved on the 5th, 10th and later
                    // playing seconds.
                    ticks++
                    if (ticks % 5 == 0) saveProgressIfVod(position, duration)
                }
            }
        }
    }

    companion object {
        /**
         * Holds the single instance, because the constructor is private.
         */
        @Volatile
        private var INSTANCE: PlaybackCoordinator? = null
    }
}
