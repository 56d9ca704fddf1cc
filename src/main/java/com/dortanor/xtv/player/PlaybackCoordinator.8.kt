/*
 * Coordinates live TV playback. It tunes a channel, switches between preview and fullscreen, tears
 * playback down, zaps through a cached channel list and prefetches tickets for neighbouring
 * channels. All UI-facing state goes through the MutableStateFlow fields, and every update copies
 * the current value. Each tune issues fresh request and session UUIDs, and the gates let delayed
 * coroutines detect that a newer request has replaced theirs. Zapping runs channelUp or
 * channelDown into zapLive, which sets a provisional candidate, waits 80 ms and then calls
 * requestLive with origin "ZAPPING".
 */
package com.dortanor.xtv.player

import android.os.SystemClock
import android.util.Log
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.diagnostics.DeviceTelemetryLogger
import com.dortanor.xtv.ui.player.PlayerReturnContext
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlaybackCoordinator {
    companion object {
        @Volatile
        private var INSTANCE: PlaybackCoordinator? = null
    }

    private val livePrefetchDwellMs: Long
    private val livePrefetchBackwardDwellMs: Long

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope or its sibling jobs,
     * and Dispatchers.Main runs every launched block on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val adaptiveLoadControl: AdaptivePlaybackLoadControl

    /**
     * tuneLiveChannel takes a token from preparationGate.begin(), and the delayed preparation
     * coroutine only touches the player while isCurrent still holds for that token;
     * exitLivePlayback invalidates both gates.
     */
    private val preparationGate: PlaybackRequestGate
    private val resolutionGate: PlaybackRequestGate

    private val _playbackState = MutableStateFlow(PlayerUiState())

    private val _returnContext = MutableStateFlow<PlayerReturnContext?>(null)

    private val _seriesContext = MutableStateFlow<SeriesPlaybackContext?>(null)

    private var activeSessionId: String? = null
    private var activeRequestId: String? = null
    private var requestStartedAtMillis = 0L

    private var preparationJob: Job? = null
    private var resolutionJob: Job? = null
    private var retryJob: Job? = null

    private var sourceFallbackJob: Job? = null
    /**
     * The attempt counter resets only when a different channel is tuned, so re-tuning the same
     * channel keeps its count.
     */
    private var sourceFallbackChannelId: String? = null
    private var sourceFallbackAttempts = 0

    private var zappingJob: Job? = null

    private var prefetchJob: Job? = null
    private var episodeSwitchJob: Job? = null

    /**
     * Holds the channel chosen during the 80 ms zap window, so a quick second press steps on from
     * it instead of from the channel still shown.
     */
    private var zappingCandidateChannelId: String? = null

    /**
     * The list is replaced as a whole, and readers copy it into a local first, so one calculation
     * always sees a single consistent list.
     */
    @Volatile
    private var zappingChannels: List<ChannelEntity> = emptyList()

    /**
     * Holds 1 after channelUp and -1 after channelDown; prefetching fetches the neighbour in this
     * direction first.
     */
    private var lastZapDirection = 1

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
            error = message,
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
                    liveChannelId = channelId,
                    seriesId = null,
                    seasonNumber = null,
                    episodeId = null
                )
            }
            else -> {
                PlayerReturnContext(
                    route = "$origin::live::$channelId",
                    originLabel = origin,
                    liveChannelId = channelId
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
        // Position, duration, tracks, subtitles, program and retry state are all reset, and
        // liveTunePending marks the channel as not yet playing.
        _playbackState.value = _playbackState.value.copy(
            status = PlayerStatus.PREPARING,
            domain = ContentDomain.LIVE,
            mode = playbackMode,
            contentId = channelId,
            title = channelName,
            subtitle = "Transmisión en directo",
            streamUrl = resolvedUrl,
            positionMs = 0L,
            durationMs = 0L,
            resumeRequestId = sessionId,
            playbackRequestId = requestId,
            liveChannelId = channelId,
            currentProgram = null,
            error = null,
            liveTunePending = true,
            availableTracks = emptyList(),
            availableSubtitles = emptyList(),
            selectedTrackId = null,
            selectedSubtitleId = null,
            openSubtitleSearch = false,
            isPictureInPictureMode = false,
            isRetrying = false,
            retryCount = 0,
            activeOrigin = origin,
            bufferProfileName = loadPolicy.profile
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
            bufferProfileName = policy.profile
        )
    }

    fun collapseLiveToPreview() {
        if (_playbackState.value.domain != ContentDomain.LIVE) return
        val policy = BufferPolicy.forPlayback(ContentDomain.LIVE, PlaybackMode.PREVIEW)
        adaptiveLoadControl.selectProfile(policy)
        _playbackState.value = _playbackState.value.copy(
            mode = PlaybackMode.PREVIEW,
            bufferProfileName = policy.profile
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
            liveTunePending = false,
            previewingChannelId = null,
            liveChannelId = null,
            currentProgram = null,
            openSubtitleSearch = false,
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

}
