/*
 * Holds one process-wide coordinator bound to the application context, created through
 * double-checked locking in the companion object. Playback, surface mode, series and
 * return-context state live in private MutableStateFlows and are published as read-only StateFlows
 * for the UI. Repositories and network helpers are created lazily on first access, while the
 * database DAO and load control are built when the instance is constructed. Background work goes
 * through one coroutine scope, and the Job fields let each kind of work be tracked separately.
 */
package com.dortanor.xtv.player

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.local.ProgressDao
import com.dortanor.xtv.data.profiles.ContinuityReporter
import com.dortanor.xtv.performance.SurfaceMode
import com.dortanor.xtv.ui.player.PlayerReturnContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide coordinator that owns the shared player and its playback state.
 *
 * Current playback state is exposed via [playbackState] as a StateFlow for reactive UI.
 *
 * @constructor Private — use [getInstance] instead.
 */
@OptIn(UnstableApi::class)
class PlaybackCoordinator private constructor(
    private val appContext: Context
) {

    /**
     * Caches media3's C.TIME_UNSET sentinel, the value that marks a time or duration as unknown.
     */
    private val C_TIME_UNSET: Long = androidx.media3.common.C.TIME_UNSET

    /**
     * By Kotlin's default lazy mode, the repository is built once, on first access, under
     * synchronization.
     */
    private val contentRepository by lazy { ContentRepository(appContext) }
    private val networkFactory by lazy { PlaybackNetworkFactory(appContext) }
    private val continuityRepository by lazy { ContinuityRepository(appContext) }
    private var continuityReporter: ContinuityReporter? = null
    private var activePlayer: ExoPlayer? = null
    private val adaptiveLoadControl = AdaptivePlaybackLoadControl(appContext)

    // playback state containers
    private val _videoSurfaceMode =
        MutableStateFlow<SurfaceMode>(SurfaceMode.VideoRenderer)
    /**
     * Exposed as StateFlow so callers can read and collect the surface mode but cannot emit into
     * it.
     */
    val videoSurfaceMode: StateFlow<SurfaceMode> = _videoSurfaceMode

    // Id of the video output currently shown.
    private var visibleVideoOutputId: Int? = null
    private var surfaceRecoveryRequestId: String? = null
    private val preparationGate = PlaybackRequestGate()
    private val resolutionGate = PlaybackRequestGate()
    private var preparationJob: Job? = null
    private var resolutionJob: Job? = null

    // content/progress helpers
    private val progressDao: ProgressDao = AppDatabase.getInstance(appContext).progressDao()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope or its other
     * children; Dispatchers.Default runs that work off the main thread.
     */
    private val scope: CoroutineScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default)

    /**
     * Being lateinit, reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mediaSessionBridge: PlaybackMediaSessionBridge

    private var isForeground = false
    private var tickerJob: Job? = null
    private var sessionObservation: Job? = null
    @Volatile
    private var lastProgressJob: Job? = null
    private var stalledSinceMs: Long = 0L
    private var zappingJob: Job? = null
    private var zappingCandidateChannelId: String? = null
    private var lastZapDirection: Int = 0

    private var vodAuthJob: Job? = null
    private var vodDirectFallback: ((Long) -> Unit)? = null
    private var pendingAuthorizationRetry: (() -> Unit)? = null
    private var sourceFallbackJob: Job? = null
    private var sourceFallbackChannelId: String? = null
    private var sourceFallbackAttempts = 0

    /**
     * Yields contentId only for Movie or SeriesEpisode content; for any other content type, or
     * when contentId is null, the result is null.
     */
    private val PlaybackState.fallbackEntryId: String?
        get() = contentId?.takeIf { contentType == PlaybackContentType.Movie || contentType == PlaybackContentType.SeriesEpisode }

    private var playingSinceMs: Long = 0L
    // Timestamp at which the current preparation request started.
    private var requestStartedAtMillis: Long = 0L
    private val REMOTE_RESUME_BUDGET_MS = PlaybackPerformanceBudgets.REMOTE_PLAYBACK_RESUME_BUDGET_MS

    // Prefetch of a channel the user is dwelling on, separate from the active preparation.
    private var prefetchJob: Job? = null

    private val livePrefetchDwellMs: Long = 0L
    private val livePrefetchBackwardDwellMs: Long = 0L

    // Pending resume position lookup, keyed by content id.
    private var resumeHint: Pair<String, Deferred<Long?>>? = null

    private val healing = SelfHealingPolicy()
    private var healthRequestId: String? = null
    private var healthRenderedFrames = 0
    private var healthProgressAt: Long = 0L

    // Channel list used for zapping.
    @Volatile
    private var zappingChannels: List<ChannelEntity>? = null

    // Series currently being played.
    private var activeSeriesId: String? = null
    private var activeSeriesTitle: String? = null
    // Episodes of the active series in playback order.
    private var episodeEntries: List<EpisodePlaybackEntry>? = null
    private val episodeAdvanceGate = EpisodeAdvanceGate()
    private var episodeSwitchJob: Job? = null

    // Key of the active continuity session.
    private var continuityKey: String? = null

    /**
     * Starts from a default SeriesPlaybackContext, so collectors always have a value before any
     * series plays.
     */
    private val _seriesContext = MutableStateFlow(SeriesPlaybackContext())
    val seriesContext: StateFlow<SeriesPlaybackContext> = _seriesContext
    /**
     * Null means no return context has been set.
     */
    private val _returnContext = MutableStateFlow<PlayerReturnContext?>(null)
    val returnContext: StateFlow<PlayerReturnContext?> = _returnContext
    // Origin of the active series.
    private var activeSeriesOrigin: String? = null
    private var activeMovieExtension: String? = null
    private var activeSessionId: String? = null
    private var activeRequestId: String? = null

    private var retryJob: Job? = null

    /**
     * Starts from a default PlayerUiState so collectors receive a value immediately.
     */
    private val _playbackState = MutableStateFlow(PlayerUiState())
    val playbackState: StateFlow<PlayerUiState> = _playbackState

    /**
     * The listener object overrides no callbacks, so every Player.Listener method keeps its
     * default behaviour.
     */
    private val playerListener = object : Player.Listener {
    }

    companion object {
        @Volatile
        private var instance: PlaybackCoordinator? = null

        /**
         * Only the first caller's context is used; later calls return the existing instance and
         * ignore their argument. Storing applicationContext keeps the singleton from holding the
         * caller's own context.
         */
        fun getInstance(context: Context): PlaybackCoordinator {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both passed the
                // outer check from creating two instances.
                instance ?: PlaybackCoordinator(context.applicationContext).also { instance = it }
            }
        }
    }
}
