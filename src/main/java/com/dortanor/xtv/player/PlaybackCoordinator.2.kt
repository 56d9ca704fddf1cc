/*
 * A process-wide singleton that owns the ExoPlayer and turns its callbacks into a PlayerUiState
 * flow that the UI observes, alongside surface-mode, series and return-context flows. Every player
 * callback first checks that the current media item's id equals activeRequestId, so late events
 * from a replaced request cannot overwrite the state of the current one. Dependencies come lazily
 * from the Hilt singleton graph through an entry point, because this class is built by getInstance
 * rather than injected. Player and coroutine failures are routed through recovery steps and then
 * handlePlaybackError, and a finished series episode may advance to the next one.
 */
package com.dortanor.xtv.player

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.local.ProgressDao
import com.dortanor.xtv.data.network.NetworkFactory
import com.dortanor.xtv.data.network.PlaybackUrlPolicy
import com.dortanor.xtv.data.profiles.ContinuityRepository
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.diagnostics.DeviceTelemetryLogger
import com.dortanor.xtv.performance.PlaybackSurfacePolicy
import com.dortanor.xtv.performance.SurfaceMode
import com.dortanor.xtv.ui.player.PlayerReturnContext
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The private constructor makes getInstance the only way to obtain an instance.
 */
class PlaybackCoordinator private constructor(private val appContext: Context) {

    /**
     * Lets this non-injected class pull singletons out of the Hilt application component on
     * demand.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PlaybackCoordinatorEntryPoint {
        fun contentRepository(): ContentRepository
        fun continuityRepository(): ContinuityRepository
        fun networkFactory(): NetworkFactory
    }

    companion object {
        @Volatile private var instance: PlaybackCoordinator? = null

        /**
         * Double-checked locking: the unsynchronized read is the fast path, and the second read
         * inside synchronized stops two threads that both saw null from building two coordinators.
         * Only the application context is kept, so the singleton never holds the Context that was
         * passed in.
         */
        fun getInstance(context: Context): PlaybackCoordinator =
            instance ?: synchronized(this) {
                instance ?: PlaybackCoordinator(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Resolved on first access, which must come after the Hilt application component exists.
     */
    internal val contentRepository: ContentRepository by lazy {
        EntryPointAccessors.fromApplication(appContext, PlaybackCoordinatorEntryPoint::class.java).contentRepository()
    }

    
    private val networkFactory: NetworkFactory by lazy {
        EntryPointAccessors
            .fromApplication(appContext, PlaybackCoordinatorEntryPoint::class.java)
            .networkFactory()
    }

    /**
     * A failed lookup becomes null instead of an exception, and lazy caches that null, so the
     * lookup is not retried later.
     */
    private val continuityRepository: ContinuityRepository? by lazy {
        runCatching {
            EntryPointAccessors
                .fromApplication(appContext, PlaybackCoordinatorEntryPoint::class.java)
                .continuityRepository()
        }.getOrNull()
    }


    private var activePlayer: ExoPlayer? = null

    private val adaptiveLoadControl = AdaptivePlaybackLoadControl()
    private val _videoSurfaceMode = MutableStateFlow(PlaybackSurfacePolicy.initialMode)
    val videoSurfaceMode: StateFlow<SurfaceMode> = _videoSurfaceMode.asStateFlow()
    private var healthRenderedFrames = -1
    val progressDao: ProgressDao = AppDatabase.getInstance(appContext).progressDao()

    /**
     * Runs on Main with a SupervisorJob, so one failing child does not cancel its siblings. The
     * handler reads healing only when a failure happens, after construction has finished, then
     * sends the classified error down the same path as player errors.
     */
    private val scope = CoroutineScope(
        Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
            Log.e("XTV_ERROR", "playback_coordinator_coroutine_failure", throwable)
            handlePlaybackError(healing.classify(throwable))
        }
    )

    private var lastZapDirection = 1
    /**
     * Dwell times in milliseconds for live prefetch; the backward value is eight times the forward
     * one.
     */
    private val livePrefetchDwellMs = 250L
    private val livePrefetchBackwardDwellMs = 2000L

    /**
     * Readers on other threads see the newest list, because the list is replaced as a whole rather
     * than mutated.
     */
    @Volatile
    private var zappingChannels: List<ChannelEntity> = emptyList()

    private var resolutionJob: Job? = null
    private var requestStartedAtMillis: Long = 0L
    private val preparationGate = PlaybackRequestGate()
    private val resolutionGate = PlaybackRequestGate()

    private var episodeEntries: List<EpisodePlaybackEntry> = emptyList()
    private val episodeAdvanceGate = EpisodeAdvanceGate()

    private val _seriesContext = MutableStateFlow<SeriesPlaybackContext?>(null)
    val seriesContext: StateFlow<SeriesPlaybackContext?> = _seriesContext.asStateFlow()
    private val _returnContext = MutableStateFlow<PlayerReturnContext?>(null)
    val returnContext: StateFlow<PlayerReturnContext?> = _returnContext.asStateFlow()

    private var activeSeriesOrigin: String = "SERIES"
    private var activeMovieExtension: String = "mp4"


    private var activeSessionId: String = ""
    private var activeRequestId: String = ""

    private val healing = SelfHealingPolicy()
    private var sourceFallbackAttempts = 0
    /**
     * Equal to Media3's C.TIME_UNSET, which is Long.MIN_VALUE + 1.
     */
    private val C_TIME_UNSET = -9223372036854775807L

    private val _playbackState = MutableStateFlow(PlayerUiState())
    val playbackState: StateFlow<PlayerUiState> = _playbackState.asStateFlow()

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            val mediaId = activePlayer?.currentMediaItem?.mediaId
            // Ignores state changes from any media item other than the active request.
            if (mediaId != activeRequestId) return
            val status = when (state) {
                // Buffering or ready without playWhenReady shows as PAUSED, so the UI never
                // reports playback the user has not asked for.
                Player.STATE_BUFFERING -> if (player.playWhenReady) PlayerStatus.BUFFERING else PlayerStatus.PAUSED
                Player.STATE_READY -> if (player.playWhenReady) PlayerStatus.PLAYING else PlayerStatus.PAUSED
                Player.STATE_ENDED -> PlayerStatus.ENDED
                // A drop to IDLE during recovery or after an error keeps RECOVERING or ERROR, so
                // resetting the player does not hide that condition.
                Player.STATE_IDLE -> when (_playbackState.value.status) {
                    PlayerStatus.RECOVERING -> PlayerStatus.RECOVERING
                    PlayerStatus.ERROR -> PlayerStatus.ERROR
                    else -> PlayerStatus.IDLE
                }
                else -> PlayerStatus.IDLE
            }
            // Duration and buffered position are clamped to zero, because the player reports
            // C.TIME_UNSET, a large negative value, while they are unknown.
            _playbackState.value = _playbackState.value.copy(
                status = status,
                durationMs = player.duration.coerceAtLeast(0),
                bufferedMs = player.bufferedPosition.coerceAtLeast(0)
            )
            // On the end of a VOD item, progress is saved even if a throttle would skip it, and
            // the item is marked completed.
            if (state == Player.STATE_ENDED) saveProgressIfVod(player.currentPosition, player.duration, force = true, completed = true)
            // Auto-advance happens only in the foreground, with playWhenReady still on, for series
            // content, and when no resolution job is running, so it cannot start a second request
            // alongside one already in progress.
            if (state == Player.STATE_ENDED &&
                isForeground() &&
                player.playWhenReady &&
                _playbackState.value.domain == ContentDomain.VOD_SERIES &&
                resolutionJob?.isActive != true
            ) playNextEpisode()
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            val current = activePlayer ?: return
            val mediaId = current.currentMediaItem?.mediaId
            if (mediaId != activeRequestId) return
            // Uses the media id carried by the new position, not the player's, so the update can
            // be matched to the right item after a seek or transition.
            _playbackState.value = withObservedVodPosition(
                _playbackState.value,
                newPosition.mediaItem?.mediaId,
                newPosition.positionMs,
                current.duration,
                current.bufferedPosition
            )
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val mediaId = activePlayer?.currentMediaItem?.mediaId
            if (mediaId != activeRequestId) return
            // When playback stops while not READY, for example while buffering, the existing
            // status is kept instead of being forced to PAUSED.
            val status = if (isPlaying) PlayerStatus.PLAYING else if (player.playbackState == Player.STATE_READY) PlayerStatus.PAUSED else _playbackState.value.status
            _playbackState.value = _playbackState.value.copy(status = status)
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val mediaId = activePlayer?.currentMediaItem?.mediaId
            if (mediaId != activeRequestId) return
            // A pause is not shown when nothing is loaded, or when an error is on screen, so the
            // error message stays visible.
            if (!playWhenReady && _playbackState.value.domain != ContentDomain.NONE && _playbackState.value.status != PlayerStatus.ERROR) {
                _playbackState.value = _playbackState.value.copy(status = PlayerStatus.PAUSED)
            }
        }

        override fun onRenderedFirstFrame() {
            val mediaId = activePlayer?.currentMediaItem?.mediaId
            if (mediaId != activeRequestId) return
            // elapsedRealtime is monotonic, so the first-frame latency is not skewed by changes to
            // the wall clock.
            val elapsedMs = SystemClock.elapsedRealtime() - requestStartedAtMillis
            val currentSessionId = _playbackState.value
            val mednaId = activePlayer?.currentMediaItem?.mediaId
            if (shouldRecordInitialFrame(currentSessionId, mednaId)) {
                Log.i("XTV_PLAYBACK", "first_frame domain=${currentSessionId.domain} elapsed_ms=$elapsedMs")
            }
            var promoted: BufferDurations? = null
            // A live channel opened fullscreen with the short preview buffer switches to the
            // fullscreen live buffer once video is flowing, and the state records the new profile.
            if (currentSessionId.domain == ContentDomain.LIVE &&
                currentSessionId.mode == PlaybackMode.FULLSCREEN &&
                currentSessionId.bufferProfile == BufferProfile.PREVIEW
            ) {
                promoted = BufferPolicy.forPlayback(ContentDomain.LIVE, PlaybackMode.FULLSCREEN)
                adaptiveLoadControl.selectProfile(promoted)
            }
            _playbackState.value = currentSessionId.copy(
                status = if (player.playWhenReady) PlayerStatus.PLAYING else PlayerStatus.PAUSED,
                previewingChannelId = currentSessionId.previewingChannelId,
                firstFrameRendered = true,
                bufferProfile = promoted?.profile ?: currentSessionId.bufferProfile
            )
            // Prefetch for neighbouring live channels is scheduled only after the current channel
            // has shown a frame.
            if (currentSessionId.domain == ContentDomain.LIVE) {
                scheduleLiveTicketPrefetch(currentSessionId.previewingChannelId)
            }

        }

        override fun onTracksChanged(tracks: Tracks) {
            val mediaId = activePlayer?.currentMediaItem?.mediaId
            if (mediaId != activeRequestId) return
            // Track lists are refreshed before the empty-groups return, so an empty selection
            // still clears them.
            extractTracks(tracks)
            if (tracks.groups.isEmpty()) return
            // Reject only streams that carry video which no decoder can play.
            val hasVideo = tracks.groups.any { group -> group.type == C.TRACK_TYPE_VIDEO }
            // Checked only before the first frame, so a later track change cannot reject a stream
            // that has already played.
            if (hasVideo && !_playbackState.value.firstFrameRendered && !tracks.isTypeSupported(C.TRACK_TYPE_VIDEO)) {
                rejectUnavailableVideo("UNSUPPORTED_VIDEO_FORMAT")
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            val mediaId = activePlayer?.currentMediaItem?.mediaId
            if (mediaId != activeRequestId) return
            // In the background or while paused, an error only marks the state PAUSED and no
            // recovery is attempted.
            if (!isForeground() || !player.playWhenReady) {
                _playbackState.value = _playbackState.value.copy(status = PlayerStatus.PAUSED)
                return
            }
            // LOG TÉCNICO SEGURO (no revela URLs ni tokens)
            android.util.Log.w("XTV_PLAYBACK", "player_error code=${error.errorCode}")
            val safeUrl = run {
                val u = _playbackState.value.streamUrl ?: ""
                if (PlaybackUrlPolicy.isApiTicket(u)) u.substringBefore('?')
                else android.net.Uri.parse(u).host?.let { "direct://$it" } ?: "direct"
            }
            DeviceTelemetryLogger.log(
                "PLAYER_ERROR",
                "code" to error.errorCode.toString(),
                "message" to (error.message ?: ""),
                "contentId" to (_playbackState.value.contentId ?: ""),
                "domain" to _playbackState.value.domain.name,
                "streamUrl" to safeUrl
            )
            // Walks the cause chain, since the HTTP status is usually wrapped inside the
            // PlaybackException. Only the scheme of any Location header is logged, never the URL
            // itself.
            val http = generateSequence(error as Throwable) { it.cause }
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
            http?.let {
                android.util.Log.w("XTV_PLAYBACK", "source_http_status=${it.responseCode}")
                val location = it.headerFields.entries
                    .firstOrNull { e -> e.key.equals("Location", ignoreCase = true) }?.value?.firstOrNull()
                location?.let { url -> android.util.Log.i("XTV_PLAYBACK", "redirect_scheme=${Uri.parse(url).scheme}") }
            }
            // Recovery runs in a fixed order: direct VOD fallback, then another canonical live
            // source, then the fatal live-container case, then generic handling. The first step
            // that succeeds ends the callback.
            if (recoverDirectVod()) return
            if (recoverCanonicalLiveSource(error)) return
            if (_playbackState.value.domain == ContentDomain.LIVE &&
                error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
            ) {
                val currentContentId = _playbackState.value.contentId.orEmpty()
                // Ids with these prefixes come from canonical sources, so a container failure
                // means the list of alternatives is used up, not that the origin is briefly down.
                val canonical = currentContentId.startsWith("canonical:") || currentContentId.startsWith("r02_")
                DeviceTelemetryLogger.log(
                    "FATAL_PLAYBACK",
                    "reason" to if (canonical) "no_more_canonical_sources" else "unsupported_container_live",
                    "contentId" to currentContentId,
                    "attempts" to sourceFallbackAttempts.toString()
                )
                // Flushed at once so the fatal event is sent before the error message is shown to
                // the user.
                DeviceTelemetryLogger.flushNow()
                reportExternalError(
                    if (canonical) "La fuente no entrega video válido. Prueba otro canal."
                    else "Canal temporalmente no disponible en origen."
                )
                return
            }
            handlePlaybackError(error)
        }
    }

    // Builds the player only once the listener above exists.
    init { player }

    /**
     * Declared after the init block, so this value is only assigned after the player has been
     * built; code that runs during player construction would read 0.
     */
    private val REMOTE_RESUME_BUDGET_MS = 900L

}
