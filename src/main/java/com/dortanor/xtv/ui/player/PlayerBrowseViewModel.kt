/*
 * Backs the player's browse screens: a movie catalogue with a detail card, a live channel guide
 * with a programme listing for the focused channel, and the restoration of interrupted playback.
 * Each area has its own private MutableStateFlow, written only here and exposed read-only to the
 * UI. Loads run as viewModelScope jobs. Catalogue and channel loads skip re-entry through their
 * active job and a loaded flag, while focus and detail requests bump a revision counter so that
 * late results for an abandoned request are dropped. Playback is handed to PlaybackCoordinator,
 * and playRestoration only acts after loadRestoration has filled the restored state.
 */
package com.dortanor.xtv.ui.player

import dagger.hilt.android.lifecycle.HiltViewModel
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.local.HomeMediaEntity
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.data.repository.toTitle
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.SeriesPlaybackContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

@HiltViewModel
class PlayerBrowseViewModel @Inject constructor(
    application: Application,
    private val repository: ContentRepository,
) : AndroidViewModel(application) {
    private val coordinator = PlaybackCoordinator.getInstance(application)
    private val database = AppDatabase.getInstance(application)
    private val mutable = MutableStateFlow(PlayerBrowseState())
    val state: StateFlow<PlayerBrowseState> = mutable.asStateFlow()
    private val restoredMutable = MutableStateFlow<PlayerRestoredState?>(null)
    val restored: StateFlow<PlayerRestoredState?> = restoredMutable.asStateFlow()
    private val liveMutable = MutableStateFlow(PlayerLiveGuideState())
    val liveGuide: StateFlow<PlayerLiveGuideState> = liveMutable.asStateFlow()
    /**
     * Keeps only rows whose kind is "episode" and keys them by contentId without its prefix, so
     * "episode::42" becomes "42". If two rows map to one key, associateBy keeps the later one. The
     * map starts empty and stays shared for 5 s after the last collector leaves.
     */
    val progress: StateFlow<Map<String, ProgressEntity>> = database.progressDao().observeRecent()
        .map { items -> items.filter { it.kind == "episode" }.associateBy { it.contentId.removePrefix("episode::") } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    private var moviesJob: Job? = null
    private var detailJob: Job? = null
    private var restoreJob: Job? = null
    private var channelsJob: Job? = null
    private var epgJob: Job? = null
    private var loaded = false
    private var channelsLoaded = false
    /**
     * Each new request increments its counter. The launched coroutine captures the value and
     * writes results only while the counter still matches.
     */
    private var detailRevision = 0L
    private var epgRevision = 0L
    /**
     * Detail cache keyed by movie id, filled by openCandidate and never cleared here. A cached
     * entry means no further fetch for that id.
     */
    private val details = mutableMapOf<String, Title>()
    fun loadMovies(retry: Boolean = false) {
        // Because && binds tighter than ||, this returns while a load is running, or after a
        // success unless retry is set.
        if (moviesJob?.isActive == true || loaded && !retry) return
        mutable.update { it.copy(loading = true, error = null) }
        moviesJob = viewModelScope.launch {
            try {
                val movies = repository.getHomeMovies()
                mutable.update { current ->
                    current.copy(loading = false, movies = movieExploreCandidates(movies, null))
                }
                // Set only on success, so a failed load lets the next plain call try again.
                loaded = true
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as a catalogue error.
                throw error
            } catch (_: Exception) {
                mutable.update {
                    it.copy(
                        loading = false,
                        error = "No se pudo abrir el catálogo. Intenta de nuevo.",
                    )
                }
            }
        }
    }

    fun loadLiveChannels(retry: Boolean = false) {
        if (channelsJob?.isActive == true || channelsLoaded && !retry) return
        channelsJob = viewModelScope.launch {
            // A failed cache read counts as no cache. Cached channels are shown at once, and the
            // spinner appears only when there is nothing to show.
            val cached = runCatching { database.channelDao().listCached() }.getOrDefault(emptyList())
            if (cached.isNotEmpty()) {
                liveMutable.update { it.copy(loading = false, channels = cached, error = null) }
            } else {
                liveMutable.update { it.copy(loading = true, error = null) }
            }
            try {
                val channels = repository.getLiveChannels(null)
                // Marked loaded once channels arrive, even if categories later fail.
                channelsLoaded = true
                liveMutable.update {
                    // ifEmpty keeps the cached list when the network returns no channels.
                    it.copy(loading = false, channels = channels.ifEmpty { it.channels }, error = null)
                }
                val categories = runCatching { repository.getLiveCategories() }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrDefault(emptyList())
                // Categories load after the channels; a failure leaves them empty.
                liveMutable.update { it.copy(categories = categories) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                liveMutable.update {
                    it.copy(
                        loading = false,
                        error = if (it.channels.isEmpty()) "No se pudieron consultar los canales." else null,
                    )
                }
            }
        }
    }

    fun focusLiveChannel(id: String?) {
        // Cancel, bump and clear happen before the null check, so a null id clears the listing and
        // stops any pending request.
        epgJob?.cancel()
        epgRevision += 1
        val current = epgRevision
        liveMutable.update { it.copy(programs = null, programError = null) }
        if (id == null) return
        epgJob = viewModelScope.launch {
            // Quick focus moves cancel the job during this pause, so only a channel that stays
            // focused for 260 ms is queried.
            delay(260)
            try {
                val items = repository.getLiveEpg(id, 10)
                // Results for a channel that has lost focus are dropped.
                if (current == epgRevision) liveMutable.update { it.copy(programs = items) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (current == epgRevision) liveMutable.update {
                    it.copy(
                        programs = emptyList(),
                        programError = "No se pudo consultar la programación.",
                    )
                }
            }
        }
    }

    /**
     * Shows the cached detail at once, or the list item with candidateLoading set while the full
     * detail is fetched.
     */
    fun openCandidate(movie: Title) {
        detailJob?.cancel()
        detailRevision += 1
        val requestRevision = detailRevision
        mutable.update {
            val cached = details[movie.id]
            it.copy(
                candidate = cached ?: movie,
                candidateLoading = cached == null,
                candidateError = null,
            )
        }
        // Cached ids never start a fetch, so candidateLoading was already false in the update above.
        if (details.containsKey(movie.id)) return
        detailJob = viewModelScope.launch {
            try {
                val detail = repository.getMovieDetail(movie.id)
                    ?.takeIf { it.id == movie.id && it.title.isNotBlank() } ?: movie
                // The cache is written even when the request has been superseded. Only the state
                // update depends on the revision.
                details[movie.id] = detail
                if (requestRevision == detailRevision) {
                    mutable.update { it.copy(candidate = detail, candidateLoading = false) }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (requestRevision == detailRevision) {
                    mutable.update { it.copy(candidateLoading = false, candidateError = "No se pudo actualizar la ficha.") }
                }
            }
        }
    }

    fun closeCandidate() {
        // Bumping first means a fetch that has already returned, but not yet written, finds a
        // stale revision and is discarded.
        detailRevision += 1
        detailJob?.cancel()
        mutable.update { it.copy(candidate = null, candidateLoading = false, candidateError = null) }
    }

    fun playCandidate(origin: String) {
        // The candidate is read before closeCandidate clears it from state.
        val candidate = state.value.candidate ?: return
        closeCandidate()
        viewModelScope.launch {
            val id = "movie::${candidate.id}"
            val existing = database.homeMediaDao().get(id)
            // Saves the title with its stream blanked and keeps an existing lastUsed, or 0 if there
            // is none. The movie is requested only after this write completes.
            database.homeMediaDao().put(
                HomeMediaEntity(id, Json.encodeToString(Title.serializer(), candidate.copy(stream = "")), false, false, existing?.lastUsed ?: 0L),
            )
            coordinator.requestMovie(candidate.id, candidate.title, candidate.protocol, origin)
        }
    }

    /**
     * Maps the domain to a media kind, and any unknown domain is treated as a movie. A placeholder
     * holding the envelope title is published at once and then replaced. Without a contentId, the
     * function returns and restored keeps its previous value.
     */
    fun loadRestoration(envelope: PlayerResumeEnvelope) {
        restoreJob?.cancel()
        val context = envelope.context
        val id = context.contentId ?: return
        val kind = when (envelope.domain) {
            "VOD_SERIES" -> "episode"
            "LIVE" -> "live"
            else -> "movie"
        }
        val initial = PlayerRestoredState(
            envelope,
            Title(
                id = id,
                kind = kind,
                title = envelope.title,
            ),
        )
        restoredMutable.value = initial
        restoreJob = viewModelScope.launch {
            try {
                if (kind == "episode") {
                    // A missing seriesId throws here, and the catch below turns that into the
                    // retry message.
                    val seriesId = requireNotNull(context.seriesId)
                    val detail = repository.getSeriesInfo(seriesId)
                    restoredMutable.value = initial.copy(
                        media = detail.toTitle().copy(id = id, kind = "episode"),
                        series = detail,
                        loading = false,
                    )
                } else if (kind == "live") {
                    // The whole channel list is fetched and matched by streamId. An unknown
                    // channel throws and ends in the error state.
                    val channel = repository.getLiveChannels(null).firstOrNull { it.streamId == id }
                        ?: error("Unavailable channel")
                    restoredMutable.value = initial.copy(
                        media = Title(
                            id = id,
                            kind = "live",
                            title = channel.name,
                            poster = channel.logoUrl.orEmpty(),
                        ),
                        loading = false,
                    )
                } else {
                    val movie = repository.getMovieDetail(id) ?: error("Unavailable movie")
                    restoredMutable.value = initial.copy(media = movie, loading = false)
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                restoredMutable.value = initial.copy(
                    loading = false,
                    error = "No se pudo recuperar la ficha. Puedes reintentar.",
                )
            }
        }
    }

    fun playRestoration(episodeId: String? = null) {
        val current = restored.value ?: return
        val context = current.envelope.context
        // The return context is remembered before any early return below, so it is stored even
        // when nothing is played.
        coordinator.rememberReturnContext(context)
        when (current.envelope.domain) {
            "LIVE" -> coordinator.requestLive(
                current.media.id,
                current.media.title,
                fullscreen = true,
                origin = context.surface,
            )
            "VOD_SERIES" -> {
                val series = current.series ?: return
                // Episode choice order is the explicit argument, then the context's episodeId,
                // then its contentId. If the series has not loaded, or the episode is in no
                // season, nothing is played.
                val episode = episodeId
                    ?: context.episodeId
                    ?: context.contentId
                    ?: return
                if (series.seasons.flatMap { it.episodes }.none { it.id == episode }) return
                coordinator.requestEpisode(
                    SeriesPlaybackContext.from(series, episode),
                    episode,
                    context.surface,
                )
            }
            else -> coordinator.requestMovie(
                current.media.id,
                current.media.title,
                current.media.protocol,
                context.surface,
            )
        }
    }
}
