/*
 * Starts movie and episode playback through one shared coordinator. Each play call does the same
 * steps in order. It mints new session and request ids, invalidates the resolution gate and takes
 * a preparation token. It then cancels jobs still running, saves progress for the outgoing item,
 * rewrites the series and return contexts, picks a buffer profile and launches a preparation
 * coroutine. That coroutine resolves the start position, publishes a PREPARING state, pauses, and
 * hands the media item to the player only while its token is still current. Previous, next and
 * tray navigation rebuild an EpisodePlaylist from episodeEntries and the current contentId, then
 * call switchEpisode.
 */
package com.dortanor.xtv.player

import android.content.Context
import android.os.SystemClock
import com.dortanor.xtv.ui.player.PlayerReturnContext
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The constructor is private, so getInstance is the only way to build it, and getInstance always
 * passes context.applicationContext rather than the caller's own context.
 */
class PlaybackCoordinator private constructor(appContext: Context) {

    companion object {
        /**
         * Volatile makes a write inside the synchronized block visible to the unlocked first read
         * in getInstance on other threads.
         */
        @Volatile
        private var instance: PlaybackCoordinator? = null

        /**
         * Double-checked locking: the fast path returns an existing instance without locking.
         * Inside the lock the null check repeats, so two threads racing on first use still create
         * only one coordinator.
         */
        fun getInstance(context: Context): PlaybackCoordinator {
            return instance ?: synchronized(this) {
                instance ?: PlaybackCoordinator(context.applicationContext)
                    .also { instance = it }
            }
        }
    }

    private val _playbackState: MutableStateFlow<PlayerUiState>

    private val preparationGate: PlaybackRequestGate
    /**
     * Holds the coroutine of the latest play call. The next play call cancels it, and the token
     * checks inside the coroutine are a second guard against stale work.
     */
    private var preparationJob: Job? = null

    private var retryJob: Job? = null

    private var episodeSwitchJob: Job? = null
    private val adaptiveLoadControl: AdaptivePlaybackLoadControl
    /**
     * Both ids get new UUIDs on every play call. The request id is also passed to playbackItem and
     * copied into the published state.
     */
    private var activeSessionId: String? = null
    private var activeRequestId: String? = null
    /**
     * Uses elapsedRealtime, which is monotonic, so wall-clock changes do not affect it.
     */
    private var requestStartedAtMillis: Long = 0L
    private var activeSeriesId: String? = null
    private var activeSeriesTitle: String? = null
    private var activeSeriesOrigin: String? = null
    /**
     * The queue used by previous and next navigation. playEpisode replaces it from the series
     * context or the playlist argument, or keeps it when neither applies.
     */
    private var episodeEntries = emptyList<EpisodePlaybackEntry>()
    private val scope: CoroutineScope
    private val resolutionGate: PlaybackRequestGate
    private val _seriesContext: MutableStateFlow<SeriesPlaybackContext?>
    private val _returnContext: MutableStateFlow<PlayerReturnContext?>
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
                    lastEpisodeId = null
                )
            } else {
                null
            }
        } ?: PlayerReturnContext(
            ownerId = "$origin::movie::$movieId",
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
                fromBeginning = false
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
                playbackMode = PlaybackMode.FULLSCREEN,
                contentId = movieId,
                seriesId = null,
                title = title,
                subtitle = "Película",
                streamUrl = authorizedUrl,
                resumePositionMs = resumePosition,
                positionMs = 0L,
                durationMs = 0L,
                isPlaying = false,
                audioTracks = emptyList(),
                subtitleTracks = emptyList(),
                selectedAudioTrackId = null,
                selectedSubtitleTrackId = null,
                errorMessage = null,
                errorCode = null,
                retryMessage = null,
                isRetrying = false,
                returnSurface = origin,
                activeRequestId = requestId,
                activeSessionId = sessionId,
                retryAttempt = 0,
                hasPreviousEpisode = false,
                hasNextEpisode = false,
                adaptiveProfile = bufferPolicy.profile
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
                ownerId = "$origin::$seriesId",
                surface = origin,
                contentId = episodeId,
                seriesId = seriesId,
                seasonNumber = normalizedSeriesContext?.find(episodeId)?.seasonNumber,
                lastEpisodeId = episodeId
            )
        }

        activeSeriesId = seriesId
        activeSeriesTitle = seriesTitle
        activeSeriesOrigin = origin
        // The queue is captured now, so hasPrevious and hasNext in the published state reflect the
        // queue as it was when this call ran.
        val playlistSnapshot = episodeEntries

        val activePlaylist = EpisodePlaylist(
            episodes = playlistSnapshot,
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
                fromBeginning = startFromBeginning
            )
            if (!preparationGate.isCurrent(preparationToken)) return@launch
            _playbackState.value = _playbackState.value.copy(
                status = PlayerStatus.PREPARING,
                domain = ContentDomain.VOD_SERIES,
                playbackMode = PlaybackMode.FULLSCREEN,
                contentId = episodeId,
                seriesId = seriesId,
                title = seriesTitle,
                subtitle = episodeTitle,
                streamUrl = authorizedUrl,
                resumePositionMs = resumePosition,
                positionMs = 0L,
                durationMs = 0L,
                isPlaying = false,
                audioTracks = emptyList(),
                subtitleTracks = emptyList(),
                selectedAudioTrackId = null,
                selectedSubtitleTrackId = null,
                errorMessage = null,
                errorCode = null,
                retryMessage = null,
                isRetrying = false,
                returnSurface = origin,
                activeRequestId = requestId,
                activeSessionId = sessionId,
                retryAttempt = 0,
                hasPreviousEpisode = activePlaylist.hasPrevious,
                hasNextEpisode = activePlaylist.hasNext,
                adaptiveProfile = bufferPolicy.profile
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
            episodes = episodeEntries,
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
            episodes = episodeEntries,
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
}
