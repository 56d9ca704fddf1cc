/*
 * Runs one ExoPlayer playback session for the whole process through a lazily created singleton
 * that holds the player, the coroutine jobs for preparation, retry, zapping and episode switching,
 * and the UI state flow. Transport calls such as play, pause, seek and track selection act on the
 * player directly. stop, pauseForBackground and release first cancel pending jobs and invalidate
 * the request gates so that late coroutine results are dropped, then save VOD progress before
 * winding the player down. Episode switches fetch a URL asynchronously and reach playEpisode only
 * if the gate token, request id and series id are all unchanged after the fetch.
 */
package com.dortanor.xtv.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.dortanor.xtv.data.network.NetworkFactory
import com.dortanor.xtv.data.profiles.ContinuityRepository
import com.dortanor.xtv.data.repository.ContentRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The constructor is private, so instances come only from getInstance, which keeps the application
 * context rather than a caller's context.
 */
@OptIn(UnstableApi::class)
class PlaybackCoordinator private constructor(
    private val appContext: Context
) {

    /**
     * A Hilt entry point lets this non-injected singleton pull its repositories and network
     * factory from the SingletonComponent.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PlaybackCoordinatorEntryPoint {
        fun continuityRepository(): ContinuityRepository
        fun contentRepository(): ContentRepository
        fun networkFactory(): NetworkFactory
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * Dispatchers.Main keeps player calls from these coroutines on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val preparationGate = PlaybackRequestGate()
    private val resolutionGate = PlaybackRequestGate()
    private val episodeAdvanceGate = EpisodeAdvanceGate()

    private var activePlayer: ExoPlayer? = null

    private var preparationJob: Job? = null
    private var tickerJob: Job? = null
    private var retryJob: Job? = null
    private var zappingJob: Job? = null
    private var episodeSwitchJob: Job? = null
    private var sourceFallbackJob: Job? = null
    private var resolutionJob: Job? = null

    private var activeSeriesId: String? = null
    private var activeSeriesTitle: String? = null
    private var activeSeriesOrigin: String? = null
    private var episodeEntries: List<EpisodePlaybackEntry> = emptyList()
    private val _seriesContext = MutableStateFlow<SeriesPlaybackContext?>(null)

    /**
     * Volatile because the suspending stopAndSettleProgress reads this job reference and then
     * clears it.
     */
    @Volatile
    private var lastProgressJob: Job? = null

    private val _playbackState = MutableStateFlow(PlayerUiState())

    /**
     * stop, pauseForBackground and release clear this callback so a queued retry cannot run after
     * playback has been torn down.
     */
    private var pendingAuthorizationRetry: (() -> Unit)? = null
    private var continuityReporter: com.dortanor.xtv.data.profiles.ContinuityReporter? = null
    private var continuityKey: String? = null
    private var activeRequestId: String? = null
    internal var mediaSessionBridge: PlaybackMediaSessionBridge? = null
    private var sessionObservation: Job? = null

    // Resolves the target episode's URL and starts it only if the series and request are still the active ones.
    private fun switchEpisode(target: EpisodePlaybackEntry?, fromBeginning: Boolean) {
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
        saveProgressIfVod(player.currentPosition, player.duration, isVod = true)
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
                playEpisode(
                    seriesId = seriesId,
                    episodeId = target.id,
                    seriesTitle = seriesTitle,
                    episodeTitle = target.title,
                    streamUrl = url,
                    origin = activeSeriesOrigin,
                    episodeEntries = episodeEntries,
                    context = _seriesContext.value,
                    fromBeginning = fromBeginning
                )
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
        saveProgressIfVod(player.currentPosition, player.duration, isVod = true)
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
            saveProgressIfVod(player.currentPosition, player.duration, isVod = true)
        }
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
        saveProgressIfVod(player.currentPosition, player.duration, isVod = true)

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
        saveProgressIfVod(player.currentPosition, player.duration, isVod = true)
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
        tuneLiveChannel("live_stream", "Canal en Vivo", streamUrl, isZapping = false)
    }

    fun prepareVod(streamUrl: String, startPositionMs: Long = 0L) {
        playMovie("vod_content", "Contenido Bajo Demanda", streamUrl, startPositionMs)
    }

    companion object {
        @Volatile
        private var INSTANCE: PlaybackCoordinator? = null

        fun getInstance(context: Context): PlaybackCoordinator =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: PlaybackCoordinator(context.applicationContext).also {
                    INSTANCE = it
                }
            }
    }
}
