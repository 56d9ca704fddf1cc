/*
 * Keeps one process-wide ExoPlayer and routes movie and episode requests into it, resolving a
 * playback URL through the content repository and re-requesting via a ticket URL when a direct VOD
 * source errors. The player is built lazily on the first read of player, which also attaches the
 * error listener, creates the media-session bridge and starts a collector that refreshes that
 * bridge on every playbackState change. A render-progress watchdog compares decoded frame counts
 * between calls: a first stall flips the surface mode, and a repeated stall on the same media id
 * escalates to live-source recovery or an error. Host foreground state and the reported visible
 * video output gate both the watchdog and the recovery paths.
 */
package com.dortanor.xtv.player

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.SessionToken
import com.dortanor.xtv.data.network.DeviceValidatedProvider
import com.dortanor.xtv.data.network.NetworkFactory
import com.dortanor.xtv.data.network.PlaybackUrlPolicy
import com.dortanor.xtv.data.profiles.ContinuityRepository
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.performance.SurfaceMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class PlaybackCoordinator private constructor(appContext: Context) {
    private val appContext = appContext.applicationContext
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * Main.immediate runs launches at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Both repositories are lazy, so this one can name networkFactory even though that property is
     * declared below it.
     */
    private val contentRepository: ContentRepository by lazy {
        ContentRepository(
            networkFactory,
            appContext,
        )
    }
    private val networkFactory: NetworkFactory by lazy {
        NetworkFactory(
            appContext
        )
    }
    internal val continuityRepository: ContinuityRepository by lazy {
        ContinuityRepository(
            appContext
        )
    }

    private val adaptiveLoadControl =
        AdaptivePlaybackLoadControl()
    /**
     * Null until the player getter first runs; every later read returns this same instance.
     */
    private var activePlayer: ExoPlayer? = null
    internal var mediaSessionBridge: PlaybackMediaSessionBridge? = null
    private var sourceFallbackJob: Job? = null
    private var sessionObservation: Job? = null
    /**
     * Watchdog baseline: the media id, frame count and timestamp of the last observed progress,
     * reset whenever any of them changes.
     */
    private var healthRequestId: String? = null
    private var healthRenderedFrames = 0
    private var healthProgressAt = 0L
    /**
     * Media id that has already had its one surface-mode flip, so a second stall on it escalates
     * instead of flipping back.
     */
    private var surfaceRecoveryRequestId: String? = null
    /**
     * Id of the single output owner currently showing video; only that owner's own hidden report
     * can clear it.
     */
    private var visibleVideoOutputId: Int? = null
    /**
     * One-shot re-request for the current VOD item, taking the resume position; cleared when it
     * fires.
     */
    private var vodDirectFallback: ((Long) -> Unit)? = null
    private var activeMovieExtension = "mp4"
    private val _videoSurfaceMode = MutableStateFlow(SurfaceMode.TEXTURE_VIEW)
    val videoSurfaceMode: StateFlow<SurfaceMode> = _videoSurfaceMode
    private val _playbackState = MutableStateFlow(PlayerUiState())
    val playbackState: StateFlow<PlayerUiState> = _playbackState
    internal var isForeground = false
        private set

    private val playerListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // A failed direct VOD source falls back to the ticket URL.
            recoverDirectVod()
        }
    }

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
        // The fallback records the episode as a failed direct source and re-requests it at the
        // given position, always with fromBeginning false.
        vodDirectFallback = { position ->
            contentRepository.markDirectVodFailed(episode.id)
            requestEpisode(context, episodeId, origin, position, false)
        }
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
                context = context,
                fromBeginning = fromBeginning,
            )
            verifyDirectVod(true, episode.id, episode.extension, streamUrl)
        }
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
        resolveAuthorized({ contentRepository.getMoviePlaybackUrl(movieId, extension) }) { streamUrl ->
            playMovie(movieId, title, streamUrl, resumePositionMs, origin, preserveReturnOwner)
            verifyDirectVod(false, movieId, extension, streamUrl)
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

    companion object {
        /**
         * Double-checked locking: the volatile read avoids locking once set, and the second null
         * check inside the lock stops two threads from each building an instance.
         */
        @Volatile
        private var INSTANCE: PlaybackCoordinator? = null

        fun getInstance(context: Context): PlaybackCoordinator =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: PlaybackCoordinator(context.applicationContext).also { INSTANCE = it }
            }
    }
}
