/*
 * Holds one process-wide coordinator bound to the application context, created through
 * double-checked locking in the companion object. Playback, surface mode, series and
 * return-context state live in private MutableStateFlows and are published as read-only StateFlows
 * for the UI. Repositories and network helpers are created lazily on first access, while the
 * database DAO and load control are built when the instance is constructed. Background work goes
 * through one coroutine scope, and the Job fields let each kind of work be tracked separately.
 *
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
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.SessionToken
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.local.ProgressDao
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.data.network.DeviceValidatedProvider
import com.dortanor.xtv.data.network.NetworkFactory
import com.dortanor.xtv.data.network.PlaybackUrlPolicy
import com.dortanor.xtv.data.profiles.ContinuityPolicy
import com.dortanor.xtv.data.profiles.ContinuityReporter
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
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * Process-wide coordinator that owns the shared player and its playback state.
 *
 * Current playback state is exposed via [playbackState] as a StateFlow for reactive UI.
 *
 * @constructor Private — use [getInstance] instead.
 */
@OptIn(UnstableApi::class)
@Suppress("unused")
class PlaybackCoordinator private constructor(
    private val appContext: Context
) {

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
        private const val TAG = "XTV_PLAYBACK"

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
     * Caches media3's C.TIME_UNSET sentinel, the value that marks a time or duration as unknown.
     */
    private val C_TIME_UNSET: Long = androidx.media3.common.C.TIME_UNSET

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

    /** Reporter de continuidad por contenido. */
    private var continuityReporter: ContinuityReporter? = null
    /**
     * Null until the player getter first runs; every later read returns this same instance.
     */
    private var activePlayer: ExoPlayer? = null
    private val adaptiveLoadControl = AdaptivePlaybackLoadControl()

    // playback state containers
    private val _videoSurfaceMode = MutableStateFlow(PlaybackSurfacePolicy.initialMode)
    /**
     * Exposed as StateFlow so callers can read and collect the surface mode but cannot emit into
     * it.
     */
    val videoSurfaceMode: StateFlow<SurfaceMode> = _videoSurfaceMode.asStateFlow()

    /**
     * Id of the single output owner currently showing video; only that owner's own hidden report
     * can clear it.
     */
    private var visibleVideoOutputId: Int? = null
    /**
     * Media id that has already had its one surface-mode flip, so a second stall on it escalates
     * instead of flipping back.
     */
    private var surfaceRecoveryRequestId: String? = null
    /**
     * tuneLiveChannel takes a token from preparationGate.begin(), and the delayed preparation
     * coroutine only touches the player while isCurrent still holds for that token;
     * exitLivePlayback invalidates both gates.
     */
    private val preparationGate = PlaybackRequestGate()
    private val resolutionGate = PlaybackRequestGate()
    /**
     * Holds the coroutine of the latest play call. The next play call cancels it, and the token
     * checks inside the coroutine are a second guard against stale work.
     */
    private var preparationJob: Job? = null
    /**
     * While this job is active, manualRetry does nothing and stall timing is suspended.
     */
    private var resolutionJob: Job? = null

    // content/progress helpers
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

    internal var mediaSessionBridge: PlaybackMediaSessionBridge? = null

    /**
     * Stall detection runs only while this is true.
     */
    internal var isForeground = false
        private set
    private var tickerJob: Job? = null
    private var sessionObservation: Job? = null
    /**
     * Holds the most recent save. When a reporter is used, it is replaced by a job that joins both
     * the local and the remote save. Volatile because the suspending stopAndSettleProgress reads
     * this job reference and then clears it.
     */
    @Volatile
    private var lastProgressJob: Job? = null
    /**
     * Zero means no stall is being timed; otherwise the elapsedRealtime at which the current stall
     * was first seen.
     */
    private var stalledSinceMs: Long = 0L
    private var zappingJob: Job? = null
    /**
     * Holds the channel chosen during the 80 ms zap window, so a quick second press steps on from
     * it instead of from the channel still shown.
     */
    private var zappingCandidateChannelId: String? = null
    /**
     * Holds 1 after channelUp and -1 after channelDown; prefetching fetches the neighbour in this
     * direction first.
     */
    private var lastZapDirection = 1

    private var vodAuthJob: Job? = null
    /**
     * One-shot re-request for the current VOD item, taking the resume position; cleared when it
     * fires.
     */
    private var vodDirectFallback: ((Long) -> Unit)? = null
    /**
     * Repeats the last authorized resolution; cleared once a current resolution reaches prepare.
     * When set, manualRetry runs this instead of rebuilding the request from the state. stop,
     * pauseForBackground and release clear this callback so a queued retry cannot run after
     * playback has been torn down.
     */
    private var pendingAuthorizationRetry: (() -> Unit)? = null
    private var sourceFallbackJob: Job? = null
    /**
     * The attempt counter resets only when a different channel is tuned, so re-tuning the same
     * channel keeps its count.
     */
    private var sourceFallbackChannelId: String? = null
    /**
     * Fallback attempts are counted per channel and reset by each live request. Once this reaches
     * 2, recoverCanonicalLiveSource refuses further fallbacks.
     */
    private var sourceFallbackAttempts = 0

    /**
     * Yields contentId only for Movie or SeriesEpisode content; for any other content type, or
     * when contentId is null, the result is null.
     */
    private val PlayerUiState.fallbackEntryId: String?
        get() = contentId?.takeIf { domain == ContentDomain.VOD_MOVIE || domain == ContentDomain.VOD_SERIES }

    /**
     * Zero means no uninterrupted playing run is being timed.
     */
    private var playingSinceMs: Long = 0L
    /**
     * Timestamp at which the current preparation request started. Uses elapsedRealtime, which is
     * monotonic, so wall-clock changes do not affect it; it is passed to the policy to judge
     * whether the request has gone stale.
     */
    private var requestStartedAtMillis: Long = 0L

    // Prefetch of a channel the user is dwelling on, separate from the active preparation.
    private var prefetchJob: Job? = null

    /**
     * Dwell times in milliseconds for live prefetch; the backward value is eight times the forward
     * one.
     */
    private val livePrefetchDwellMs = 250L
    private val livePrefetchBackwardDwellMs = 2000L

    /** Job de cálculo de resume y la clave contenido a la que pertenece (vía hint). */
    private var resumeHint: Pair<String, Deferred<Long>>? = null

    private val healing = SelfHealingPolicy()
    /**
     * Watchdog baseline: the media id, frame count and timestamp of the last observed progress,
     * reset whenever any of them changes.
     */
    private var healthRequestId: String? = null
    private var healthRenderedFrames = 0
    private var healthProgressAt = 0L

    /**
     * Channel list used for zapping. Readers on other threads see the newest list, because the
     * list is replaced as a whole rather than mutated, and readers copy it into a local first, so
     * one calculation always sees a single consistent list.
     */
    @Volatile
    private var zappingChannels: List<ChannelEntity> = emptyList()

    // Series currently being played.
    private var activeSeriesId: String? = null
    private var activeSeriesTitle: String? = null
    /**
     * Episodes of the active series in playback order: the queue used by previous and next
     * navigation, also searched by episode id in manualRetry to recover the file extension.
     * playEpisode replaces it from the series context or the playlist argument, or keeps it when
     * neither applies.
     */
    private var episodeEntries: List<EpisodePlaybackEntry> = emptyList()
    private val episodeAdvanceGate = EpisodeAdvanceGate()
    private var episodeSwitchJob: Job? = null

    /**
     * Set while the host holds a session; only then does pauseForBackground keep playback as
     * SUSPENDED.
     */
    private var backgroundAudioEnabled = false
    /** Mode the playback had when it was suspended. */
    private var suspendedFromMode: PlaybackMode? = null

    /**
     * Key of the active continuity session. Records which content the cached reporter was built
     * for, for example "MOVIES:42". A new reporter is built only when this key changes.
     */
    private var continuityKey: String? = null

    private val _seriesContext = MutableStateFlow<SeriesPlaybackContext?>(null)
    val seriesContext: StateFlow<SeriesPlaybackContext?> = _seriesContext.asStateFlow()
    /**
     * Null means no return context has been set.
     */
    private val _returnContext = MutableStateFlow<PlayerReturnContext?>(null)
    val returnContext: StateFlow<PlayerReturnContext?> = _returnContext.asStateFlow()
    // Origin of the active series.
    private var activeSeriesOrigin: String = "SERIES"
    private var activeMovieExtension: String = "mp4"
    /**
     * Both ids get new UUIDs on every play call. The request id is also passed to playbackItem and
     * copied into the published state. The session id is captured before recovery work is
     * launched and compared afterwards (delayed jobs compare it with the state's
     * currentSessionId); a different value means a newer session began, so stale results are
     * discarded.
     */
    private var activeSessionId: String? = null
    /**
     * Only progress from the media item whose mediaId equals this value is counted, and stall
     * detection applies only while the player's current media item has this id.
     */
    private var activeRequestId: String = ""

    /**
     * Holds the one pending delayed recovery; each action that schedules a job cancels the
     * previous job first.
     */
    private var retryJob: Job? = null

    /**
     * Starts from a default PlayerUiState so collectors receive a value immediately. Every
     * transition replaces the whole value through copy, so collectors always see a single
     * consistent snapshot.
     */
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
                bufferedPositionMs = player.bufferedPosition.coerceAtLeast(0)
            )
            // On the end of a VOD item, progress is saved even if a throttle would skip it, and
            // the item is marked completed.
            if (state == Player.STATE_ENDED) saveProgressIfVod(player.currentPosition, player.duration, force = true, completedOverride = true)
            // Auto-advance happens only in the foreground, with playWhenReady still on, for series
            // content, and when no resolution job is running, so it cannot start a second request
            // alongside one already in progress.
            if (state == Player.STATE_ENDED &&
                isForeground &&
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
            _playbackState.value = _playbackState.value.withObservedVodPosition(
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
            if (currentSessionId.shouldRecordInitialFrame(mednaId)) {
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
            if (!isForeground || !player.playWhenReady) {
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

    /*
     * Keeps one process-wide ExoPlayer and routes movie and episode requests into it, resolving a
     * playback URL through the content repository and re-requesting via a ticket URL when a direct
     * VOD source errors. The player is built lazily on the first read of player, which also
     * attaches the error listener, creates the media-session bridge and starts a collector that
     * refreshes that bridge on every playbackState change. A render-progress watchdog compares
     * decoded frame counts between calls: a first stall flips the surface mode, and a repeated
     * stall on the same media id escalates to live-source recovery or an error. Host foreground
     * state and the reported visible video output gate both the watchdog and the recovery paths.
     */

    /**
     * The extension test ignores the query string and case, so "a.TS?t=1" gets the MPEG-TS MIME
     * type while "a.mp4?x=.ts" does not.
     */
    private fun playbackItem(url: String, mediaId: String): MediaItem = MediaItem.Builder()
        .setUri(url)
        .setMediaId(mediaId)
        .apply { if (url.substringBefore('?').lowercase().endsWith(".ts")) setMimeType(MimeTypes.VIDEO_MP2T) }
        .build()

    private fun preconnectProvider() {
        val origin = DeviceValidatedProvider.origin() ?: return
        runCatching {
            networkFactory.publicClient.newCall(Request.Builder().url(origin).head().build())
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) = Unit

                    override fun onResponse(call: Call, response: Response) {
                        response.close()
                    }
                })
        }
    }

    val mediaSessionToken: SessionToken?
        get() = mediaSessionBridge?.session?.token

    /**
     * Updates the bridge at once, since the foreground flag alone does not emit on playbackState.
     */
    fun onHostForegroundChanged(foreground: Boolean) {
        isForeground = foreground
        mediaSessionBridge?.update()
    }

    /**
     * Creation order matters: the listener and bridge exist before the collector starts, and an
     * earlier observation job is cancelled so only one collector updates the bridge.
     */
    val player: ExoPlayer
        get() {
            val current = activePlayer
            if (current != null) return current
            return createPlayer().also { created ->
                activePlayer = created
                created.addListener(playerListener)
                mediaSessionBridge = PlaybackMediaSessionBridge(appContext, created, this)
                sessionObservation?.cancel()
                sessionObservation = scope.launch { playbackState.collect { mediaSessionBridge?.update() } }
                startTicker()
            }
        }

    /**
     * DefaultDataSource serves local and other schemes itself and hands http(s) reads to the
     * OkHttp source built on the shared public client.
     */
    private fun createPlayer(): ExoPlayer {
        val httpSource =
            OkHttpDataSource.Factory(PlaybackCallFactory(networkFactory.publicClient))
        // Decoder fallback lets the renderer try another decoder when the preferred one fails to
        // initialise; the true flag hands audio-focus handling to the player, and noisy-audio
        // handling pauses on headphone removal.
        return ExoPlayer.Builder(appContext)
            .setRenderersFactory(
                DefaultRenderersFactory(appContext)
                    .setEnableDecoderFallback(true),
            )
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(appContext)
                    .setDataSourceFactory(
                        DefaultDataSource.Factory(appContext, httpSource),
                    ),
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setLoadControl(adaptiveLoadControl)
            .build()
    }

    fun reportVideoOutputVisibility(ownerId: Int, visible: Boolean) {
        val previous = visibleVideoOutputId
        // Example: with owner 7 visible, a hidden report from owner 3 keeps 7, while a hidden
        // report from 7 clears it to null.
        visibleVideoOutputId = when {
            visible -> ownerId
            previous == ownerId -> null
            else -> previous
        }
        // Any change of visible owner restarts the stall clock, so a surface swap is not counted
        // as missing frames.
        if (previous != visibleVideoOutputId) {
            healthProgressAt = SystemClock.elapsedRealtime()
        }
    }

    private fun observeVideoProgress() {
        val player = activePlayer ?: return
        val now = SystemClock.elapsedRealtime()
        val requestId = player.currentMediaItem?.mediaId
        // Minus one stands for absent decoder counters, which still compares consistently against
        // the stored baseline.
        val renderedFrames = player.videoDecoderCounters?.renderedOutputBufferCount ?: -1
        // Progress is judged only while the host is in the foreground, an output is visible, the
        // player is playing a selected video track and no error or recovery is in progress.
        val activeVideo = isForeground &&
                visibleVideoOutputId != null &&
                player.isPlaying &&
                player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO) &&
                _playbackState.value.status !in setOf(PlayerStatus.ERROR, PlayerStatus.RECOVERING)
        // A new media id or an inactive state rebaselines and returns, so the 12 second window
        // always starts from a clean reading.
        if (requestId != healthRequestId || !activeVideo) {
            healthRequestId = requestId
            healthRenderedFrames = renderedFrames
            healthProgressAt = now
            return
        }
        // Any change in the frame count counts as progress and restarts the window.
        if (renderedFrames != healthRenderedFrames) {
            healthRenderedFrames = renderedFrames
            healthProgressAt = now
            return
        }
        // Example: baseline at 1000 ms with frames unchanged; a call at 12500 ms finds 11500 ms
        // and returns, a call at 13000 ms proceeds.
        if (now - healthProgressAt < 12_000L) return
        val recoveryKey = requestId ?: return
        // Resetting the clock gives the flipped surface a fresh 12 seconds before the same id can
        // escalate.
        healthProgressAt = now
        if (surfaceRecoveryRequestId != recoveryKey) {
            surfaceRecoveryRequestId = recoveryKey
            val current = _videoSurfaceMode.value
            _videoSurfaceMode.value =
                if (current == SurfaceMode.TEXTURE_VIEW) {
                    SurfaceMode.SURFACE_VIEW
                } else {
                    SurfaceMode.TEXTURE_VIEW
                }
            Log.w("XTV_PLAYBACK", "video_output_recovery reason=NO_RENDER_PROGRESS same_player=true")
        } else {
            rejectUnavailableVideo("VIDEO_OUTPUT_STALLED")
        }
    }

    /**
     * Escalation for stalled video: it pauses and either marks the state RECOVERING when
     * live-source recovery starts or reports an error.
     */
    private fun rejectUnavailableVideo(reason: String) {
        val player = activePlayer ?: return
        // Skips when backgrounded, not meant to play, a source fallback job is running or an error
        // is already shown, so one stall cannot stack recoveries.
        if (!isForeground || !player.playWhenReady || sourceFallbackJob?.isActive == true ||
            _playbackState.value.status == PlayerStatus.ERROR
        ) return
        Log.w(
            "XTV_PLAYBACK",
            "video_unavailable reason=$reason",
        )
        val exception = PlaybackException(
            "Video output unavailable",
            null,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
        )
        // Recovery is requested before pausing; the pause happens whatever the result.
        val recovered = recoverCanonicalLiveSource(exception)
        player.pause()
        if (recovered) {
            _playbackState.value =
                _playbackState.value.copy(status = PlayerStatus.RECOVERING)
        } else {
            reportExternalError("No hay una fuente de video compatible disponible para este equipo.")
        }
    }


    fun requestEpisode(
        context: SeriesPlaybackContext,
        episodeId: String,
        origin: String = "SERIES",
        resumePositionMs: Long = 0L,
        fromBeginning: Boolean = false,
    ) {
        val match = context.find(episodeId) ?: return
        val episode = match.episode ?: return
        vodDirectFallback = episodeDirectFallback(context, episode.id, origin)
        // Resume lookup starts only for a foreground host; the URL is resolved either way.
        if (isForeground) {
            beginResumeLookup("SERIES", "episode", episode.id, resumePositionMs, fromBeginning)
        }
        resolveAuthorized(
            { contentRepository.getEpisodePlaybackUrl(episode.id, episode.extension.ifBlank { "mp4" }) },
        ) { streamUrl ->
            playEpisode(
                context.seriesId,
                episode.id,
                context.title,
                episode.title,
                streamUrl,
                resumePositionMs,
                origin,
                seriesContext = context,
                startFromBeginning = fromBeginning,
            )
            verifyDirectVod(true, episode.id, episode.extension, streamUrl)
        }
    }

    // The fallback records the episode as a failed direct source and re-requests it at the given
    // position, always with fromBeginning false.
    private fun episodeDirectFallback(context: SeriesPlaybackContext, episodeId: String, origin: String): (Long) -> Unit =
        { position ->
            contentRepository.markDirectVodFailed(episodeId)
            requestEpisode(context, episodeId, origin, position, false)
        }

    fun requestMovie(
        movieId: String,
        title: String,
        extension: String = "mp4",
        origin: String = "MOVIES",
        resumePositionMs: Long = 0L,
        preserveReturnOwner: Boolean = false,
    ) {
        // A blank extension is stored as "mp4".
        activeMovieExtension = extension.ifBlank { "mp4" }
        vodDirectFallback = { position ->
            contentRepository.markDirectVodFailed(movieId)
            requestMovie(movieId, title, extension, origin, position, preserveReturnOwner)
        }
        if (isForeground) {
            beginResumeLookup("MOVIES", "movie", movieId, resumePositionMs, false)
        }
        resolveAuthorized({ contentRepository.getMoviePlaybackUrl(movieId, extension.ifBlank { "mp4" }) }) { streamUrl ->
            playMovie(movieId, title, streamUrl, resumePositionMs, origin, preserveReturnOwner)
            verifyDirectVod(false, movieId, extension.ifBlank { "mp4" }, streamUrl)
        }
    }

    /**
     * Returns false without side effects for live content, when no fallback is armed, or when the
     * current URL is blank or already a ticket URL.
     */
    private fun recoverDirectVod(): Boolean {
        val fallback = vodDirectFallback ?: return false
        val state = _playbackState.value
        if (state.domain == ContentDomain.LIVE) return false
        val streamUrl = state.streamUrl.orEmpty()
        if (streamUrl.isBlank() || PlaybackUrlPolicy.isApiTicket(streamUrl)) return false
        // Cleared before invoking, so a second error during the re-request cannot trigger another
        // fallback.
        vodDirectFallback = null
        // A negative player position is clamped to zero before it is handed on as the resume
        // point.
        val position = activePlayer?.currentPosition?.coerceAtLeast(0L) ?: 0L
        Log.w("XTV_PLAYBACK", "vod_direct_failed; fallback to ticket position_ms=$position")
        fallback(position)
        return true
    }

    /*
     * Coordinates playback: a live request fetches a playback URL through a retrying resolution
     * job, and the player is prepared only if that resolution is still the newest. Resolution,
     * authorization checks, episode switches, zapping and the ticker are separate jobs on one scope
     * on the main dispatcher, and a new request cancels the ones that would compete with it. Two
     * request gates hand out tokens, so a result that arrives after a newer request is dropped. A
     * one-second ticker copies player progress into the UI state and tracks how long playback has
     * run for self-healing.
     */

    /**
     * A URL that the policy marks as an API ticket skips this check; any earlier check is
     * cancelled first.
     */
    private fun verifyDirectVod(series: Boolean, contentId: String, extension: String, playbackUrl: String) {
        if (PlaybackUrlPolicy.isApiTicket(playbackUrl)) return
        vodAuthJob?.cancel()
        val requestId = activeRequestId
        vodAuthJob = scope.launch {
            val allowed = contentRepository.verifyPlaybackAllowed(series, contentId, extension)
            // Stops playback only if the checked request is still the active one, so a late denial
            // for earlier content can't stop new content.
            if (!allowed && activeRequestId == requestId) {
                Log.w("XTV_PLAYBACK", "vod_blocked_by_authorization kind=${if (series) "series" else "movie"}")
                preparationGate.invalidate(); preparationJob?.cancel()
                player.stop()
                reportExternalError("Este contenido no está disponible para este perfil.")
            }
        }
    }

    fun requestLive(channelId: String, title: String, fullscreen: Boolean, origin: String) {
        sourceFallbackJob?.cancel(); sourceFallbackAttempts = 0; sourceFallbackChannelId = channelId
        resolveAuthorized({ contentRepository.getLivePlaybackUrl(channelId) }) { url ->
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
            owner = "${current.originSurface}::${current.seriesId ?: current.contentId}",
            surface = current.originSurface,
            contentId = current.contentId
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
                if (player.isPlaying && player.currentMediaItem?.mediaId == activeRequestId) {
                    val now = SystemClock.elapsedRealtime()
                    // The first playing tick starts the run, and later ticks ask healing whether
                    // the elapsed time counts as stable.
                    if (playingSinceMs == 0L) playingSinceMs = now
                    else if (healing.isStable(now - playingSinceMs)) healing.markStable()
                } else playingSinceMs = 0L
                if (player.isPlaying && player.currentMediaItem?.mediaId == activeRequestId) {
                    // Clamped because the player can report negative values while the position or
                    // duration is unknown.
                    val position = player.currentPosition.coerceAtLeast(0L)
                    val duration = player.duration.coerceAtLeast(0L)
                    val buffered = player.bufferedPosition.coerceAtLeast(0L)
                    _playbackState.value = _playbackState.value.copy(
                        currentPositionMs = position,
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

    /*
     * Handles VOD playback bookkeeping around a shared `_playbackState` flow. Progress saving reads
     * the content id and domain from that flow, writes a local row and, when a continuity
     * repository exists, reports the position to a per-content reporter. Resume lookup runs
     * `computeVodStart` in the background through `beginResumeLookup`, and `resolveVodStart` later
     * awaits it if the content key matches; otherwise it computes the value again. Track extraction
     * rebuilds the audio and subtitle lists from Media3 `Tracks` and writes them back into the same
     * flow.
     */

    /**
     * Returns without doing anything when there is no content id or the domain is neither VOD
     * kind. The local row id is "episode::42" for series and "movie::42" for movies, and negative
     * positions or durations are stored as 0.
     */
    private fun saveProgressIfVod(
        positionMs: Long,
        durationMs: Long,
        force: Boolean = false,
        completedOverride: Boolean? = null
    ) {
        val state = _playbackState.value
        val contentId = state.contentId ?: return
        val domain = _playbackState.value.domain
        val progressType = if (domain == ContentDomain.VOD_SERIES) "episode" else "movie"
        // Only series episodes carry the active series id, so movie rows always store null here.
        val seriesId = if (domain == ContentDomain.VOD_SERIES) activeSeriesId else null
        val continuityType = if (domain == ContentDomain.VOD_SERIES) {
            "SERIES"
        } else {
            "MOVIES"
        }

        if (domain == ContentDomain.VOD_MOVIE || domain == ContentDomain.VOD_SERIES) {
            val progressJob = scope.launch(Dispatchers.IO) {
                try {
                    progressDao.saveProgress(
                        ProgressEntity(
                            contentId = "$progressType::$contentId",
                            progressMs = positionMs.coerceAtLeast(0L),
                            durationMs = durationMs.coerceAtLeast(0L),
                            lastUpdated = System.currentTimeMillis(),
                            kind = progressType,
                            seriesId = seriesId
                        )
                    )
                } catch (_: Exception) {
                    // Persistence errors are ignored.
                }
            }
            // Assigned before the repository check, so the local save is still tracked when no
            // continuity repository is available.
            lastProgressJob = progressJob

            val repo = continuityRepository ?: return
            val key = "$continuityType:$contentId"
            // Keeping one reporter per content lets repeated progress calls for the same item
            // reuse its state.
            if (continuityKey != key) {
                continuityReporter = ContinuityReporter(repo, continuityType, contentId)
                continuityKey = key
            }
            val reporter = continuityReporter ?: return
            val remoteJob = scope.launch {
                reporter.tick(positionMs, durationMs, force = force, completed = completedOverride)
            }
            // Tracks both the local and the remote save.
            lastProgressJob = scope.launch {
                progressJob.join()
                remoteJob.join()
            }
        }
    }

    /**
     * Lanza el cálculo del punto de reanudación en paralelo y lo guarda como
     * hint para el contenido indicado.
     */
    private fun beginResumeLookup(
        catalog: String?,
        kind: String,
        contentId: String,
        explicitMs: Long,
        startFromBeginning: Boolean
    ) {
        // Cancels the earlier lookup so that at most one background computation is pending, for
        // the latest content.
        resumeHint?.second?.cancel()
        resumeHint = "$catalog:$contentId" to scope.async(Dispatchers.IO) {
            computeVodStart(catalog, kind, contentId, explicitMs, startFromBeginning)
        }
    }

    /** Consume el cálculo en curso si coincide el contenido; si no, lo computa. */
    private suspend fun resolveVodStart(
        catalog: String?,
        kind: String,
        contentId: String,
        explicitMs: Long,
        startFromBeginning: Boolean
    ): Long {
        val hint = resumeHint
        // The hint is used only when catalog and id match, and clearing it makes later calls
        // compute again. A null catalog forms the key "null:42", so both calls must pass the same
        // catalog.
        if (hint != null && hint.first == "$catalog:$contentId") {
            resumeHint = null
            return hint.second.await()
        }
        return computeVodStart(catalog, kind, contentId, explicitMs, startFromBeginning)
    }

    /**
     * Determina el punto de reanudación a partir de la posición explícita,
     * el progreso local y el remoto.
     */
    private suspend fun computeVodStart(
        catalog: String?,
        kind: String,
        contentId: String,
        explicitMs: Long,
        startFromBeginning: Boolean
    ): Long {
        // Starting over skips both the database read and the remote fetch.
        if (startFromBeginning) return 0L
        var target = explicitMs
        val localEntity = try {
            progressDao.getProgressFor(kind, contentId)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            null
        }
        // A positive explicit position overrides local progress. For example, explicitMs 0 with a
        // stored 90000 gives a target of 90000.
        if (target <= 0L) {
            target = localEntity?.progressMs ?: 0L
        }
        val remoteEntry = try {
            // The remote fetch is limited by the budget; a timeout returns null, which is the same
            // result as a failure.
            withTimeoutOrNull(REMOTE_RESUME_BUDGET_MS) {
                fetchRemoteResume(catalog, contentId)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            null
        }
        // With no local row, the local timestamp is passed as 0, so the policy sees the local
        // value as never updated.
        return ContinuityPolicy.resolveResume(
            localPositionMs = target,
            localUpdatedAtMs = localEntity?.lastUpdated ?: 0L,
            remote = remoteEntry
        )
    }

    /** Remote continuity entry for the content; null without a catalog or a repository. */
    private suspend fun fetchRemoteResume(catalog: String?, contentId: String) =
        catalog?.let { continuityRepository?.get(it, contentId) }

    private fun extractTracks(tracks: Tracks) {
        val audioList = mutableListOf<TrackInfo>()
        val subList = mutableListOf<TrackInfo>()

        tracks.groups.forEachIndexed { groupIndex, trackGroup ->
            val type = trackGroup.type
            for (i in 0 until trackGroup.length) {
                val format = trackGroup.getTrackFormat(i)
                // The id combines track type, group index and track index, so tracks stay distinct
                // across groups; for example "1_3_0".
                val id = "${type}_${groupIndex}_$i"
                // Falls back to the label, then the language, then a one-based number, so index 1
                // becomes "Pista 2".
                val label = format.label ?: format.language ?: "Pista ${i + 1}"
                val isSelected = trackGroup.isTrackSelected(i)

                when (type) {
                    C.TRACK_TYPE_AUDIO -> audioList.add(TrackInfo(id, label, format.language, isSelected, true))
                    C.TRACK_TYPE_TEXT -> subList.add(TrackInfo(id, label, format.language, isSelected, false))
                    else -> {}
                }
            }
        }

        // `copy` keeps all other state fields. Each selected id is the first selected track of its
        // kind, or null when none is selected.
        val currentState = _playbackState.value
        _playbackState.value = currentState.copy(
            audioTracks = audioList,
            subtitleTracks = subList,
            selectedAudioTrackId = audioList.find { it.isSelected }?.id,
            selectedSubtitleTrackId = subList.find { it.isSelected }?.id
        )
    }

    /*
     * Keeps the player's UI state in one state flow and reacts to playback errors. When an error
     * arrives while the app is in the foreground and playback is wanted, handlePlaybackError pulls
     * any HTTP response code out of the error's cause chain and passes both codes to
     * playbackRecovery; otherwise the state is only marked paused. For live channels,
     * recoverCanonicalLiveSource asks contentRepository for a replacement URL in a coroutine. That
     * work is tagged with the active session id, so a result that arrives after the user has moved
     * on is dropped.
     */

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
        _playbackState.value = current.copy(status = PlayerStatus.RECOVERING, fatalError = null)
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

    /*
     * Keeps one process-wide playback state flow and reacts to failures and stalls in it. recover
     * asks the self-healing policy for an action from the failure kind, the retry count and whether
     * the current request has grown stale. It then marks the state RECOVERING or ERROR and, for
     * most actions, restarts the player after a delay on a main-thread scope. watchForStall is
     * polled to time how long buffering or preparing lasts and passes long stalls to recover as a
     * transport retry. manualRetry re-issues the current request according to its domain, and
     * delayed jobs act only while the session they were scheduled for is still current.
     */

    // Recovery from playback failures, stall detection, manual retry of the current
    // request, and the setters for the focused and preview channels.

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
                    fatalError = message,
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
        val eligible = isForeground && player.playWhenReady &&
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

    /*
     * Coordinates live TV playback. It tunes a channel, switches between preview and fullscreen,
     * tears playback down, zaps through a cached channel list and prefetches tickets for
     * neighbouring channels. All UI-facing state goes through the MutableStateFlow fields, and
     * every update copies the current value. Each tune issues fresh request and session UUIDs, and
     * the gates let delayed coroutines detect that a newer request has replaced theirs. Zapping
     * runs channelUp or channelDown into zapLive, which sets a provisional candidate, waits 80 ms
     * and then calls requestLive with origin "ZAPPING".
     */

    /**
     * Logs the error with an empty contentId when none is set and flushes telemetry at once. It
     * then marks the state ERROR and zeroes retryCount without stopping the player.
     */
    fun reportExternalError(message: String) {
        DeviceTelemetryLogger.log(
            "EXTERNAL_ERROR",
            "message" to message,
            "contentId" to (_playbackState.value.contentId ?: ""),
            "domain" to _playbackState.value.domain.name
        )
        DeviceTelemetryLogger.flushNow()
        _playbackState.value = _playbackState.value.copy(
            status = PlayerStatus.ERROR,
            fatalError = message,
            retryCount = 0
        )
    }

    fun tuneLiveChannel(
        channelId: String,
        channelName: String,
        streamUrl: String? = null,
        enterFullscreen: Boolean = false,
        origin: String = "LIVE"
    ) {
        DeviceTelemetryLogger.log(
            "TUNE_LIVE",
            "channelId" to channelId,
            "channelName" to channelName,
            "origin" to origin,
            "fullscreen" to enterFullscreen.toString()
        )
        // A null or blank URL throws IllegalArgumentException after the telemetry event but before
        // any state or job is touched.
        val resolvedUrl = streamUrl?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Live playback requires an authorized backend ticket URL")

        preconnectProvider()

        if (sourceFallbackChannelId != channelId) {
            sourceFallbackChannelId = channelId
            sourceFallbackAttempts = 0
        }

        val previous = _playbackState.value
        val existing = _returnContext.value
        // The existing return context is kept, with its series fields cleared, when it already
        // names this channel or when the previous playback was live fullscreen. Otherwise a new
        // one is built, e.g. origin "LIVE" and channel "42" give route "LIVE::live::42".
        _returnContext.value = when {
            existing != null && (
                existing.contentId == channelId ||
                (previous.domain == ContentDomain.LIVE && previous.mode == PlaybackMode.FULLSCREEN)
                ) -> {
                existing.copy(
                    contentId = channelId,
                    seriesId = null,
                    seasonNumber = null,
                    episodeId = null
                )
            }
            else -> {
                PlayerReturnContext(
                    owner = "$origin::live::$channelId",
                    surface = origin,
                    contentId = channelId
                )
            }
        }
        _seriesContext.value = null
        val requestId = UUID.randomUUID().toString()
        val sessionId = UUID.randomUUID().toString()
        activeSessionId = sessionId
        activeRequestId = requestId
        // Invalidating the resolution gate makes any in-flight resolution result stale before the
        // new ids are published.
        resolutionGate.invalidate()
        requestStartedAtMillis = SystemClock.elapsedRealtime()
        // The new token is taken before the old job is cancelled, so an old job still in its delay
        // would fail isCurrent anyway.
        val request = preparationGate.begin()
        preparationJob?.cancel()
        // Progress is saved from the player's current position before the media item is replaced.
        saveProgressIfVod(player.currentPosition, player.duration, true)
        retryJob?.cancel()
        episodeSwitchJob?.cancel()
        val playbackMode = if (enterFullscreen) PlaybackMode.FULLSCREEN else PlaybackMode.PREVIEW
        // Only the origin string "ZAPPING" selects the zap variant of the live buffer policy.
        val isPreciseZap = origin == "ZAPPING"
        val loadPolicy = BufferPolicy.forLiveTune(playbackMode, isPreciseZap)
        adaptiveLoadControl.selectProfile(loadPolicy)
        // Position, duration, tracks, subtitles and retry state are all reset, and
        // firstFrameRendered false marks the channel as not yet playing.
        _playbackState.value = _playbackState.value.copy(
            status = PlayerStatus.PREPARING,
            domain = ContentDomain.LIVE,
            mode = playbackMode,
            contentId = channelId,
            title = channelName,
            subtitle = "Transmisión en directo",
            streamUrl = resolvedUrl,
            currentPositionMs = 0L,
            durationMs = 0L,
            currentSessionId = sessionId,
            currentRequestId = requestId,
            playingChannelId = channelId,
            previewingChannelId = channelId,
            fatalError = null,
            firstFrameRendered = false,
            audioTracks = emptyList(),
            subtitleTracks = emptyList(),
            selectedAudioTrackId = null,
            selectedSubtitleTrackId = null,
            retryCount = 0,
            originSurface = origin,
            bufferProfile = loadPolicy.profile
        )
        preparationJob = scope.launch {
            // Microdelay antes de preparar el reproductor; se descarta si llegó una petición más nueva.
            kotlinx.coroutines.delay(16)
            // If another tune arrives within the 16 ms delay, this token is stale and only the
            // latest request reaches the player.
            if (!preparationGate.isCurrent(request)) return@launch
            val mediaItem = playbackItem(resolvedUrl, requestId)
            player.setMediaItem(mediaItem)
            player.prepare()
            player.playWhenReady = true
        }
    }

    fun expandLiveToFullscreen() {
        // Only the mode and buffer profile change; the player keeps its current media item and is
        // not prepared again.
        if (_playbackState.value.domain != ContentDomain.LIVE) return
        val policy = BufferPolicy.forPlayback(ContentDomain.LIVE, PlaybackMode.FULLSCREEN)
        adaptiveLoadControl.selectProfile(policy)
        _playbackState.value = _playbackState.value.copy(
            mode = PlaybackMode.FULLSCREEN,
            bufferProfile = policy.profile
        )
    }

    fun collapseLiveToPreview() {
        if (_playbackState.value.domain != ContentDomain.LIVE) return
        val policy = BufferPolicy.forPlayback(ContentDomain.LIVE, PlaybackMode.PREVIEW)
        adaptiveLoadControl.selectProfile(policy)
        _playbackState.value = _playbackState.value.copy(
            mode = PlaybackMode.PREVIEW,
            bufferProfile = policy.profile
        )
    }

    /**
     * Gates are invalidated before their jobs are cancelled, so a job past its delay still fails
     * its currency check. The domain becomes NONE and the mode INACTIVE, while status and error
     * keep their last values.
     */
    fun exitLivePlayback() {
        sourceFallbackJob?.cancel()
        resolutionGate.invalidate(); resolutionJob?.cancel()
        preparationGate.invalidate(); preparationJob?.cancel()
        retryJob?.cancel()
        zappingJob?.cancel()
        prefetchJob?.cancel()
        zappingCandidateChannelId = null
        episodeSwitchJob?.cancel()
        saveProgressIfVod(player.currentPosition, player.duration, true)
        player.stop()
        player.clearMediaItems()
        _playbackState.value = _playbackState.value.copy(
            domain = ContentDomain.NONE,
            mode = PlaybackMode.INACTIVE,
            contentId = null,
            title = null,
            subtitle = null,
            streamUrl = null,
            previewingChannelId = null,
            playingChannelId = null,
            retryCount = 0
        )
    }

    fun updateLiveChannelSequence(channels: List<ChannelEntity>) {
        // An empty list is ignored, so the cache is never cleared this way. Duplicate streamIds
        // keep their first occurrence, e.g. [A, B, A] becomes [A, B].
        if (channels.isEmpty()) return
        zappingChannels = channels
            .distinctBy { it.streamId }
            .toList()
    }

    /**
     * The channel picker was closed without choosing a channel: the content it was opened over
     * goes on playing, so a paused player is started again. Nothing happens when other content has
     * started meanwhile; whether the live preview can be returned to does not change this.
     */
    fun resumeAfterChannelPicker(state: PlayerUiState, liveReturnAvailable: Boolean) {
        if (state.contentId == null || state.contentId != _playbackState.value.contentId) return
        if (!player.playWhenReady) play()
    }

    fun channelUp() = zapLive(direction = 1)
    fun channelDown() = zapLive(direction = -1)

    private fun scheduleLiveTicketPrefetch(centerChannelId: String?) {
        // Each call cancels the previous schedule, and a null center schedules nothing.
        prefetchJob?.cancel()
        val centerId = centerChannelId ?: return
        prefetchJob = scope.launch {
            // Espera de permanencia antes de prefetchear el canal siguiente en la dirección del zapping.
            kotlinx.coroutines.delay(livePrefetchDwellMs)
            val channels = zappingChannels
            // With fewer than two channels there is no distinct neighbour to fetch.
            if (channels.size < 2) return@launch

            val direction = lastZapDirection
            val nextTarget = liveZapTarget(channels, centerId, direction)
            // A target equal to the center is skipped, so the current channel is never prefetched.
            nextTarget?.streamId
                ?.takeIf { it != centerId }
                ?.let { contentRepository.prefetchLiveTickets(listOf(it)) }

            // Después, el canal del lado opuesto.
            kotlinx.coroutines.delay(livePrefetchBackwardDwellMs)
            val oppositeTarget = liveZapTarget(channels, centerId, -direction)
            oppositeTarget?.streamId
                ?.takeIf { it != centerId }
                ?.let { contentRepository.prefetchLiveTickets(listOf(it)) }
        }
    }

    private fun zapLive(direction: Int) {
        zappingJob?.cancel()
        prefetchJob?.cancel()
        lastZapDirection = direction
        // The baseline prefers a pending candidate, then the previewing channel, then the playing
        // content. If a first press chose channel X and a second press arrives within 80 ms, the
        // second zap starts from X.
        val baselineId = zappingCandidateChannelId
            ?: _playbackState.value.previewingChannelId
            ?: _playbackState.value.contentId
        zappingJob = scope.launch {
            val catalogStartedAtMillis = SystemClock.elapsedRealtime()
            val cachedChannels = zappingChannels
            val channels = if (cachedChannels.isNotEmpty()) {
                cachedChannels
            } else {
                // On an empty cache the catalog is fetched once and stored through
                // updateLiveChannelSequence, which ignores an empty result.
                contentRepository.getLiveChannels(null).also(::updateLiveChannelSequence)
            }
            if (channels.isEmpty()) return@launch
            val next = liveZapTarget(channels, baselineId, direction) ?: return@launch

            // Candidato provisional hasta la llamada a requestLive.
            zappingCandidateChannelId = next.streamId
            // Only the title and previewingChannelId change here, so the UI shows the target
            // before any tune starts.
            _playbackState.value = _playbackState.value.copy(
                title = next.name,
                previewingChannelId = next.streamId
            )

            // A press during this delay cancels the job, leaving the candidate set and skipping
            // requestLive, so rapid presses tune only the last channel.
            delay(80)
            zappingCandidateChannelId = null
            android.util.Log.i(
                "XTV_PLAYBACK",
                "zap_request direction=$direction catalog_ms=${SystemClock.elapsedRealtime() - catalogStartedAtMillis} cached=${cachedChannels.isNotEmpty()}"
            )
            zappingJob = null
            // The current mode decides fullscreen, so zapping in fullscreen stays fullscreen.
            requestLive(
                channelId = next.streamId,
                title = next.name,
                fullscreen = _playbackState.value.mode == PlaybackMode.FULLSCREEN,
                origin = "ZAPPING"
            )
        }
    }

    /*
     * Starts movie and episode playback through one shared coordinator. Each play call does the
     * same steps in order. It mints new session and request ids, invalidates the resolution gate
     * and takes a preparation token. It then cancels jobs still running, saves progress for the
     * outgoing item, rewrites the series and return contexts, picks a buffer profile and launches a
     * preparation coroutine. That coroutine resolves the start position, publishes a PREPARING
     * state, pauses, and hands the media item to the player only while its token is still current.
     * Previous, next and tray navigation rebuild an EpisodePlaylist from episodeEntries and the
     * current contentId, then call switchEpisode.
     */

    fun playMovie(
        movieId: String,
        title: String,
        streamUrl: String? = null,
        resumePositionMs: Long = 0L,
        origin: String = "MOVIES",
        preserveReturnOwner: Boolean = false
    ) {
        // A null or blank URL throws here, before any field changes, so a rejected call leaves the
        // current playback as it was.
        val authorizedUrl = streamUrl?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Movie playback requires an authorized backend ticket URL")
        val sessionId = UUID.randomUUID().toString()
        val requestId = UUID.randomUUID().toString()

        activeSessionId = sessionId
        activeRequestId = requestId

        resolutionGate.invalidate()

        requestStartedAtMillis = SystemClock.elapsedRealtime()

        // The launched coroutine checks this token with isCurrent after each suspension. That is
        // how it gives up once a newer play call has begun.
        val preparationToken = preparationGate.begin()

        preparationJob?.cancel()

        // Saves the outgoing item's progress from the player's current position and duration
        // before a new media item replaces it.
        saveProgressIfVod(
            player.currentPosition,
            player.duration,
            true
        )

        retryJob?.cancel()
        episodeSwitchJob?.cancel()
        _seriesContext.value = null
        // The old return context survives only if its surface matches origin and either
        // preserveReturnOwner is set or it already points at this movie; its series fields are
        // then cleared. Example: the current context has surface "MOVIES" and contentId "m1", and
        // playMovie("m2") is called. That gives null, then a new context with owner
        // "MOVIES::movie::m2". With preserveReturnOwner the old owner stays and contentId becomes
        // "m2".
        _returnContext.value = _returnContext.value?.let { current ->
            if (current.surface == origin && (preserveReturnOwner || current.contentId == movieId)) {
                current.copy(
                    contentId = movieId,
                    seriesId = null,
                    seasonNumber = null,
                    episodeId = null
                )
            } else {
                null
            }
        } ?: PlayerReturnContext(
            owner = "$origin::movie::$movieId",
            surface = origin,
            contentId = movieId
        )

        val bufferPolicy = BufferPolicy.forPlayback(
            domain = ContentDomain.VOD_MOVIE,
            mode = PlaybackMode.FULLSCREEN
        )
        // The profile is selected synchronously, before launch, and the same bufferPolicy.profile
        // is published in the PREPARING state.
        adaptiveLoadControl.selectProfile(bufferPolicy)

        preparationJob = scope.launch {
            val resumePosition = resolveVodStart(
                catalog = "MOVIES",
                kind = "movie",
                contentId = movieId,
                explicitMs = resumePositionMs,
                startFromBeginning = false
            )
            // First token check. resolveVodStart may suspend, and a newer play call could have
            // started meanwhile.
            if (!preparationGate.isCurrent(preparationToken)) return@launch
            // Resets every per-item field (tracks, errors, retry state, position, duration), so
            // nothing from the previous item shows in the new state. Movies never report previous
            // or next episodes.
            _playbackState.value = _playbackState.value.copy(
                status = PlayerStatus.PREPARING,
                domain = ContentDomain.VOD_MOVIE,
                mode = PlaybackMode.FULLSCREEN,
                contentId = movieId,
                seriesId = null,
                title = title,
                subtitle = "Película",
                streamUrl = authorizedUrl,
                currentPositionMs = 0L,
                durationMs = 0L,
                audioTracks = emptyList(),
                subtitleTracks = emptyList(),
                selectedAudioTrackId = null,
                selectedSubtitleTrackId = null,
                fatalError = null,
                originSurface = origin,
                currentRequestId = requestId,
                currentSessionId = sessionId,
                retryCount = 0,
                hasPreviousEpisode = false,
                hasNextEpisode = false,
                bufferProfile = bufferPolicy.profile
            )

            // Short pause, then only a request that is still current reaches the player.
            delay(16)
            // Second check after the pause. If another play call began within those 16 ms, this
            // coroutine leaves the player untouched.
            if (!preparationGate.isCurrent(preparationToken)) return@launch

            player.setMediaItem(
                playbackItem(
                    authorizedUrl,
                    requestId
                )
            )
            // Only a positive resume position causes a seek. At zero playback starts from the
            // media item's start with no extra seek.
            if (resumePosition > 0L) {
                player.seekTo(resumePosition)
            }
            player.prepare()
            player.playWhenReady = true
        }
    }

    fun playEpisode(
        seriesId: String,
        episodeId: String,
        seriesTitle: String,
        episodeTitle: String,
        streamUrl: String? = null,
        resumePositionMs: Long = 0L,
        origin: String = "SERIES",
        playlist: List<EpisodePlaybackEntry> = emptyList(),
        seriesContext: SeriesPlaybackContext? = null,
        startFromBeginning: Boolean = false
    ) {
        // Cancelled before the URL check, so even a call that then throws stops a pending episode
        // switch.
        episodeSwitchJob?.cancel()
        episodeSwitchJob = null

        val authorizedUrl = streamUrl?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Episode playback requires an authorized backend ticket URL")

        val sessionId = UUID.randomUUID().toString()
        val requestId = UUID.randomUUID().toString()
        activeSessionId = sessionId
        activeRequestId = requestId

        resolutionGate.invalidate()

        requestStartedAtMillis = SystemClock.elapsedRealtime()

        val preparationToken = preparationGate.begin()

        preparationJob?.cancel()

        saveProgressIfVod(
            player.currentPosition,
            player.duration,
            true
        )

        retryJob?.cancel()

        // An explicit seriesContext wins. Otherwise the current context is reused only if it
        // belongs to the same series, and anything else gives null. Example: the current context
        // is for series "s1" and playEpisode is called for "s2" without a context. The result is
        // null.
        val normalizedSeriesContext = seriesContext
            ?.forEpisode(episodeId)
            ?: _seriesContext.value
                ?.takeIf { it.seriesId == seriesId }
                ?.forEpisode(episodeId)

        _seriesContext.value = normalizedSeriesContext
        // Without a context, a non-empty playlist or a change of series replaces the queue. An
        // empty playlist for a new series therefore clears the old series' entries, while an empty
        // playlist in the same series keeps them.
        if (normalizedSeriesContext != null) {
            episodeEntries = normalizedSeriesContext.queue
        } else if (playlist.isNotEmpty() || activeSeriesId != seriesId) {
            episodeEntries = playlist.toList()
        }
        
        val currentReturnContext = _returnContext.value
        // Rebuilt only when the series or the surface changes. Moving between episodes of one
        // series keeps the existing owner, contentId and lastEpisodeId.
        if (currentReturnContext?.seriesId != seriesId || currentReturnContext?.surface != origin) {
            _returnContext.value = PlayerReturnContext(
                owner = "$origin::$seriesId",
                surface = origin,
                contentId = episodeId,
                seriesId = seriesId,
                seasonNumber = normalizedSeriesContext?.find(episodeId)?.seasonNumber,
                episodeId = episodeId
            )
        }

        activeSeriesId = seriesId
        activeSeriesTitle = seriesTitle
        activeSeriesOrigin = origin
        // The queue is captured now, so hasPrevious and hasNext in the published state reflect the
        // queue as it was when this call ran.
        val playlistSnapshot = episodeEntries

        val activePlaylist = EpisodePlaylist(
            entries = playlistSnapshot,
            currentEpisodeId = episodeId
        )

        val bufferPolicy = BufferPolicy.forPlayback(
            domain = ContentDomain.VOD_SERIES,
            mode = PlaybackMode.FULLSCREEN
        )
        adaptiveLoadControl.selectProfile(bufferPolicy)

        preparationJob = scope.launch {
            val resumePosition = resolveVodStart(
                catalog = "SERIES",
                kind = "episode",
                contentId = episodeId,
                explicitMs = resumePositionMs,
                startFromBeginning = startFromBeginning
            )
            if (!preparationGate.isCurrent(preparationToken)) return@launch
            _playbackState.value = _playbackState.value.copy(
                status = PlayerStatus.PREPARING,
                domain = ContentDomain.VOD_SERIES,
                mode = PlaybackMode.FULLSCREEN,
                contentId = episodeId,
                seriesId = seriesId,
                title = seriesTitle,
                subtitle = episodeTitle,
                streamUrl = authorizedUrl,
                currentPositionMs = 0L,
                durationMs = 0L,
                audioTracks = emptyList(),
                subtitleTracks = emptyList(),
                selectedAudioTrackId = null,
                selectedSubtitleTrackId = null,
                fatalError = null,
                originSurface = origin,
                currentRequestId = requestId,
                currentSessionId = sessionId,
                retryCount = 0,
                hasPreviousEpisode = activePlaylist.hasPrevious,
                hasNextEpisode = activePlaylist.hasNext,
                bufferProfile = bufferPolicy.profile
            )

            // Short pause, then only a request that is still current reaches the player.
            delay(16)
            if (!preparationGate.isCurrent(preparationToken)) return@launch

            player.setMediaItem(
                playbackItem(
                    authorizedUrl,
                    requestId
                )
            )
            if (resumePosition > 0L) {
                player.seekTo(resumePosition)
            }
            player.prepare()
            player.playWhenReady = true
        }
    }

    fun playPreviousEpisode() {
        // Does nothing unless an episode is the current item, so a playing movie ignores episode
        // navigation.
        if (_playbackState.value.domain != ContentDomain.VOD_SERIES) return

        val playlist = EpisodePlaylist(
            entries = episodeEntries,
            currentEpisodeId = _playbackState.value.contentId.orEmpty()
        )

        switchEpisode(playlist.previous())
    }

    /**
     * Mirrors playPreviousEpisode, but passes next() of the same rebuilt playlist.
     */
    fun playNextEpisode() {
        if (_playbackState.value.domain != ContentDomain.VOD_SERIES) return

        val playlist = EpisodePlaylist(
            entries = episodeEntries,
            currentEpisodeId = _playbackState.value.contentId.orEmpty()
        )

        switchEpisode(playlist.next())
    }

    /**
     * Plays an episode selected from the episode tray. If it is already the
     * current episode, playback continues (optionally from the start) instead
     * of switching.
     */
    fun playEpisodeFromTray(episodeId: String, fromBeginning: Boolean = false) {
        // A tray tap is silently ignored when there is no series context, when the episode is not
        // in it, or when its item has no episode entry.
        val context = _seriesContext.value ?: return
        val item = context.find(episodeId) ?: return
        val entry = item.episode ?: return

        // Tapping the episode already playing mints no new ids and launches no preparation. It
        // resumes, after an optional seek to zero.
        if (episodeId == _playbackState.value.contentId) {
            if (fromBeginning) seekTo(0L)
            play()
            return
        }

        // Only id, title and extension are copied from the tray entry into the switch target.
        switchEpisode(
            target = EpisodePlaybackEntry(
                id = entry.id,
                title = entry.title,
                extension = entry.extension
            ),
            fromBeginning = fromBeginning
        )
    }

    /*
     * Runs one ExoPlayer playback session for the whole process through a lazily created singleton
     * that holds the player, the coroutine jobs for preparation, retry, zapping and episode
     * switching, and the UI state flow. Transport calls such as play, pause, seek and track
     * selection act on the player directly. stop, pauseForBackground and release first cancel
     * pending jobs and invalidate the request gates so that late coroutine results are dropped,
     * then save VOD progress before winding the player down. Episode switches fetch a URL
     * asynchronously and reach playEpisode only if the gate token, request id and series id are all
     * unchanged after the fetch.
     */

    // Resolves the target episode's URL and starts it only if the series and request are still the active ones.
    private fun switchEpisode(target: EpisodePlaybackEntry?, fromBeginning: Boolean = false) {
        // Without an active series id and title there is nothing to switch within, so the call
        // does nothing.
        if (target == null) return
        val seriesId = activeSeriesId ?: return
        val seriesTitle = activeSeriesTitle ?: return
        val sourceRequest = activeRequestId
        // The switch goes ahead only when episodeAdvanceGate accepts this request and episode
        // pair; both failure paths below hand the same pair back through failed.
        if (!episodeAdvanceGate.claim(sourceRequest, target.id)) return

        // Saves progress for the episode that is being replaced before its position is lost.
        saveProgressIfVod(player.currentPosition, player.duration, force = true)
        episodeSwitchJob?.cancel()

        // The token is taken before the fetch, so an invalidate from stop or pauseForBackground
        // during the fetch makes the later isCurrent check fail.
        val resolution = resolutionGate.begin()

        episodeSwitchJob = scope.launch {
            val url = try {
                // A blank extension falls back to "mp4".
                contentRepository.getEpisodePlaybackUrl(
                    target.id,
                    target.extension.ifBlank { "mp4" }
                )
            } catch (error: CancellationException) {
                episodeAdvanceGate.failed(sourceRequest, target.id)
                throw error
            } catch (error: Exception) {
                episodeAdvanceGate.failed(sourceRequest, target.id)
                reportExternalError("No se pudo autorizar el episodio. Intenta de nuevo.")
                return@launch
            }

            // All three checks must hold: no newer resolution began, the request is unchanged, and
            // the user has not moved to another series during the fetch.
            if (resolutionGate.isCurrent(resolution) &&
                activeRequestId == sourceRequest &&
                activeSeriesId == seriesId
            ) {
                episodeSwitchJob = null
                vodDirectFallback = _seriesContext.value?.let { episodeDirectFallback(it, target.id, activeSeriesOrigin) }
                playEpisode(
                    seriesId = seriesId,
                    episodeId = target.id,
                    seriesTitle = seriesTitle,
                    episodeTitle = target.title,
                    streamUrl = url,
                    origin = activeSeriesOrigin,
                    playlist = episodeEntries,
                    seriesContext = _seriesContext.value,
                    startFromBeginning = fromBeginning
                )
                verifyDirectVod(true, target.id, target.extension.ifBlank { "mp4" }, url)
            }
        }
    }

    fun togglePlayPause() {
        when {
            // An ended player counts as paused, so toggling restarts it through play rather than
            // leaving it stopped.
            player.playbackState == Player.STATE_ENDED -> play()
            player.playWhenReady -> pause()
            else -> play()
        }
    }

    fun play() {
        // ContentDomain.NONE is the state stop sets, so play does nothing until new content is
        // prepared.
        if (_playbackState.value.domain == ContentDomain.NONE) return

        val activeId = activePlayer?.currentMediaItem?.mediaId
        val isSameItem = activeId == activeRequestId
        // If the player holds another media item than the active request, or is in error, resuming
        // would play the wrong or broken source, so a full manualRetry runs instead.
        val needsRecovery = !isSameItem || activePlayer?.playerError != null

        if (needsRecovery) {
            manualRetry()
            return
        }

        if (player.playbackState == Player.STATE_ENDED) {
            player.seekTo(0)
        }
        player.playWhenReady = true
    }

    fun pause() {
        player.playWhenReady = false
        saveProgressIfVod(player.currentPosition, player.duration, force = true)
    }

    /**
     * Unlike stop, this keeps the media items, the domain and the episode-advance claims, and only
     * pauses an existing player without creating one.
     */
    fun pauseForBackground() {
        pendingAuthorizationRetry = null
        onHostForegroundChanged(false)
        captureReturnContext()
        retryJob?.cancel()
        sourceFallbackJob?.cancel()
        resolutionGate.invalidate()
        resolutionJob?.cancel()
        preparationGate.invalidate()
        preparationJob?.cancel()
        episodeSwitchJob?.cancel()
        zappingJob?.cancel()
        activePlayer?.let { player ->
            player.pause()
            saveProgressIfVod(player.currentPosition, player.duration, force = true)
        }
        // With background audio on, shown content is kept as SUSPENDED so the host can offer to
        // resume it; the mode it had is remembered for resumeFromSuspended.
        val state = _playbackState.value
        if (backgroundAudioEnabled && state.domain != ContentDomain.NONE &&
            state.mode != PlaybackMode.INACTIVE && state.mode != PlaybackMode.SUSPENDED
        ) {
            suspendedFromMode = state.mode
            _playbackState.value = state.copy(mode = PlaybackMode.SUSPENDED)
        }
    }

    fun enableBackgroundAudio() {
        backgroundAudioEnabled = true
    }

    /**
     * Without a session nothing may stay suspended, so a suspended playback is dismissed.
     */
    fun disableBackgroundAudio() {
        backgroundAudioEnabled = false
        if (_playbackState.value.mode == PlaybackMode.SUSPENDED) dismiss()
    }

    /**
     * Puts suspended playback back in the mode it had before the host went to the background and
     * resumes it; play falls back to manualRetry when the prepared item was lost.
     */
    fun resumeFromSuspended() {
        val state = _playbackState.value
        if (state.mode != PlaybackMode.SUSPENDED) return
        _playbackState.value = state.copy(mode = suspendedFromMode ?: PlaybackMode.FULLSCREEN)
        suspendedFromMode = null
        play()
    }

    /** Drops suspended playback instead of resuming it. */
    fun dismiss() {
        suspendedFromMode = null
        stop()
    }

    fun seekTo(positionMs: Long) {
        // An unknown duration such as C.TIME_UNSET is negative and becomes an upper bound of 0, so
        // the seek lands at 0.
        player.seekTo(positionMs.coerceIn(0L, player.duration.coerceAtLeast(0L)))
    }

    fun seekRelative(offsetMs: Long) {
        // Example: position 10000 with offset -15000 gives -5000, which is clamped to 0.
        val target = (player.currentPosition + offsetMs)
            .coerceIn(0L, player.duration.coerceAtLeast(0L))
        player.seekTo(target)
    }

    fun selectAudioTrack(trackId: String) {
        selectTrack(C.TRACK_TYPE_AUDIO, trackId)
    }

    fun selectSubtitleTrack(trackId: String?) {
        if (trackId == null) {
            // A null id turns off every text track instead of picking one.
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        } else {
            selectTrack(C.TRACK_TYPE_TEXT, trackId)
        }
    }

    /**
     * Track ids take the form type_groupIndex_trackIndex, where groupIndex counts all groups and
     * not just those of this type; an id that matches nothing leaves the selection unchanged.
     */
    private fun selectTrack(type: Int, trackId: String) {
        val tracks = player.currentTracks
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != type) return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                val candidateId = "${type}_${groupIndex}_$trackIndex"
                if (candidateId == trackId) {
                    // Re-enabling the type is needed because choosing no subtitle disabled it.
                    player.trackSelectionParameters = player.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(type, false)
                        .setOverrideForType(
                            TrackSelectionOverride(group.mediaTrackGroup, listOf(trackIndex))
                        )
                        .build()
                    return
                }
            }
        }
    }

    suspend fun stopAndSettleProgress(
        timeoutMs: Long = 5000L
    ) {
        stop()
        // Waits at most timeoutMs for the last progress save, and gives up without error when that
        // time runs out.
        lastProgressJob?.let { job ->
            withTimeoutOrNull(timeoutMs) { job.join() }
        }
        lastProgressJob = null
        continuityReporter = null
        continuityKey = null
    }

    fun stop() {
        pendingAuthorizationRetry = null
        captureReturnContext()
        episodeAdvanceGate.reset()
        sourceFallbackJob?.cancel()
        resolutionGate.invalidate()
        resolutionJob?.cancel()
        preparationGate.invalidate()
        preparationJob?.cancel()
        // Progress is saved before player.stop and clearMediaItems, while position and duration
        // still describe the content.
        saveProgressIfVod(player.currentPosition, player.duration, force = true)

        retryJob?.cancel()
        zappingJob?.cancel()
        episodeSwitchJob?.cancel()

        player.stop()
        player.clearMediaItems()

        // Only domain and mode change; the rest of the UI state is kept.
        _playbackState.value = _playbackState.value.copy(
            domain = ContentDomain.NONE,
            mode = PlaybackMode.INACTIVE
        )
    }

    fun release() {
        pendingAuthorizationRetry = null
        captureReturnContext()
        episodeAdvanceGate.reset()
        sourceFallbackJob?.cancel()
        resolutionGate.invalidate()
        resolutionJob?.cancel()
        preparationGate.invalidate()
        preparationJob?.cancel()
        // When no player exists, it returns here after the gates and the pending jobs above have
        // already been cancelled.
        val player = activePlayer ?: return
        saveProgressIfVod(player.currentPosition, player.duration, force = true)
        tickerJob?.cancel()
        retryJob?.cancel()
        zappingJob?.cancel()
        episodeSwitchJob?.cancel()
        sessionObservation?.cancel()
        sessionObservation = null
        mediaSessionBridge?.release()
        mediaSessionBridge = null
        // The listener is removed before release so no callbacks arrive on the released player,
        // and the UI state is then reset to defaults.
        player.removeListener(playerListener)
        player.release()
        activePlayer = null
        _playbackState.value = PlayerUiState()
    }

    fun prepareLive(streamUrl: String) {
        // Starts live playback with a fixed id and title and is not treated as zapping.
        tuneLiveChannel("live_stream", "Canal en Vivo", streamUrl, origin = "LIVE")
    }

    fun prepareVod(streamUrl: String, startPositionMs: Long = 0L) {
        playMovie("vod_content", "Contenido Bajo Demanda", streamUrl, startPositionMs)
    }
}
