package com.dortanor.xtv.ui.myxtv

import dagger.hilt.android.lifecycle.HiltViewModel
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.local.HomeMediaEntity
import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.normalizedVod
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.data.repository.FavoritesRepository
import com.dortanor.xtv.data.repository.toTitle
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.SeriesPlaybackContext
import com.dortanor.xtv.ui.home.HomeItem
import com.dortanor.xtv.ui.home.homeKey
import com.dortanor.xtv.ui.home.isResumeEligible
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@HiltViewModel
class MyXtvViewModel @Inject constructor(
    application: Application,
    private val favoritesRepository: FavoritesRepository,
    internal val contentRepository: ContentRepository,
    internal val database: AppDatabase
) : AndroidViewModel(application) {
    /**
     * Incremented by openTitle, openSeries and closeSeries; each launched load captures its value
     * and writes state only while it still matches, so a superseded load that finishes late
     * changes nothing.
     */
    internal var seriesGeneration = 0L
    private var seriesJob: Job? = null
    private val seriesState = MutableStateFlow<SeriesDetailDto?>(null)
    val seriesDetail: StateFlow<SeriesDetailDto?> = seriesState.asStateFlow()
    internal val seriesErrorState = MutableStateFlow<String?>(null)
    val seriesError: StateFlow<String?> = seriesErrorState.asStateFlow()
    internal val seriesLoadingState = MutableStateFlow(false)
    val seriesLoading: StateFlow<Boolean> = seriesLoadingState.asStateFlow()
    internal val titleState = MutableStateFlow<Title?>(null)
    val selectedTitle: StateFlow<Title?> = titleState.asStateFlow()
    internal val programsState = MutableStateFlow<List<LiveEpgProgramDto>>(emptyList())
    val programs: StateFlow<List<LiveEpgProgramDto>> = programsState.asStateFlow()
    internal val noticeState = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = noticeState.asStateFlow()
    /**
     * Serializes every block run through action, so one favorite, hide or undo change finishes
     * before the next starts and the undo slots are never written by two blocks at once.
     */
    private val actionMutex = Mutex()
    /**
     * ignoreUnknownKeys lets stored titleJson that has extra fields still decode into Title.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    /**
     * In-memory series details keyed by series id, shared by the history pipeline, openSeries and
     * playHistory so a series is fetched once per view model; no shown code removes entries.
     */
    internal val seriesCache = mutableMapOf<String, SeriesDetailDto>()
    /**
     * Its value is never read; refreshHistory bumps it only to make combine emit again and rebuild
     * the history list.
     */
    private val historyRefresh = MutableStateFlow(0)
    private val historyLoadingState = MutableStateFlow(true)
    val historyLoading: StateFlow<Boolean> = historyLoadingState.asStateFlow()
    private val historyErrorState = MutableStateFlow<String?>(null)
    val historyError: StateFlow<String?> = historyErrorState.asStateFlow()

    /**
     * combine re-emits when progress rows, home media rows or the refresh counter change;
     * mapLatest cancels a rebuild still waiting on the network when a newer emission arrives, and
     * the next pass sets the loading and error flags again.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val history: StateFlow<List<HomeItem>> = combine(
        database.progressDao().observeRecent(),
        database.homeMediaDao().observe(),
        historyRefresh,
    ) { progress, hidden, _ -> progress to hidden }
        .mapLatest { (progress, hidden) ->
            historyLoadingState.value = true
            val items = mutableListOf<HomeItem>()
            // Holds every home media row, hidden or not, keyed by mediaKey; it is checked first,
            // and the DAO is queried per key only when a row is missing here.
            val hiddenByKey = hidden.associateBy { it.mediaKey }
            // Entries that could not be resolved; reported to the user as a partial failure.
            var failures = 0
            for (entity in progress.filter { isResumeEligible(it) }) {
                // Checked before each entry, so the list never holds more than 16 items.
                if (items.size >= 16) break
                // A blank kind passes so it can be inferred below; any other kind, such as live,
                // is skipped.
                if (entity.kind.isNotBlank() && entity.kind !in setOf("movie", "episode")) continue
                // Strips the kind prefix when present: "movie::42" gives "42", "episode::7" gives
                // "7", and a bare "42" stays as is.
                val id = when {
                    entity.contentId.startsWith("movie::") -> entity.contentId.removePrefix("movie::")
                    entity.contentId.startsWith("episode::") -> entity.contentId.removePrefix("episode::")
                    else -> entity.contentId
                }
                // Both keys are looked up because a bare id could belong to either kind.
                val movie = hiddenByKey["movie::$id"] ?: database.homeMediaDao().get("movie::$id")
                val episode = hiddenByKey["episode::$id"] ?: database.homeMediaDao().get("episode::$id")
                // The kind comes from the entity together with which cached rows exist; a null
                // result counts as a failure.
                val kind = personalProgressKind(entity, movie != null, episode != null)
                if (kind == null) {
                    failures++
                    continue
                }
                val normalizedContentId = entity.contentId.removePrefix("$kind::")
                // Skips a key that is already listed before any network work is done.
                if (items.any { it.key == "$kind::$normalizedContentId" }) continue
                val cached = if (kind == "movie") movie else episode
                // Rows the user hid or marked watched are dropped silently and are not counted as
                // failures.
                if (cached?.hidden == true || cached?.watched == true) continue
                val cachedTitle = cached?.let {
                    runCatching {
                        // Corrupt or incompatible JSON yields null, which sends the entry to the
                        // network path below.
                        json.decodeFromString<Title>(it.titleJson).normalizedVod()
                    }.getOrNull()
                }
                // The cached title is trusted only when both id and kind match; a cached id "41"
                // against a normalized "42" forces a refetch.
                if (cachedTitle == null || cachedTitle.id != normalizedContentId || cachedTitle.kind != kind) {
                    // Each lookup gets 10 seconds; a timeout or thrown error both leave item null
                    // and count as one failure.
                    val item = withTimeoutOrNull(10_000L) {
                        runCatching {
                            if (kind == "movie") {
                                HomeItem(
                                    contentRepository.getMovie(normalizedContentId).normalizedVod(),
                                    entity,
                                    entity.seriesId
                                )
                            } else {
                                // An episode without a non-blank seriesId yields null and so
                                // becomes a failure.
                                entity.seriesId?.takeIf(String::isNotBlank)?.let { seriesId ->
                                    val detail = seriesCache.getOrPut(seriesId) {
                                        contentRepository.getSeriesInfo(seriesId)
                                    }
                                    // Episode entries are shown with the series title built from
                                    // the detail, keeping the episode id and kind for playback.
                                    HomeItem(
                                        detail.toTitle().copy(id = normalizedContentId, kind = kind),
                                        entity,
                                        seriesId
                                    )
                                }
                            }
                        }.getOrNull()
                    }
                    if (item != null) items += item else failures++
                    continue
                }
                // A cached episode with no series id is skipped without counting as a failure.
                if (kind != "movie" && entity.seriesId.isNullOrBlank()) continue
                items += HomeItem(cachedTitle, entity, entity.seriesId)
            }
            // Set once per pass, after every entry has been tried, so one failure anywhere shows
            // the retry message.
            historyErrorState.value =
                if (failures > 0) "No pudimos recuperar parte de tu progreso. Puedes reintentar." else null
            historyLoadingState.value = false
            items.distinctBy { it.key }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Only non-hidden rows whose key starts with "live::" appear; a row whose JSON fails to decode
     * is dropped.
     */
    val recentChannels: StateFlow<List<Title>> =
        database.homeMediaDao().observe()
            .map { entities ->
                entities.mapNotNull { entity ->
                    if (!entity.mediaKey.startsWith("live::") || entity.hidden) return@mapNotNull null
                    runCatching { json.decodeFromString<Title>(entity.titleJson).normalizedVod() }
                        .getOrNull()
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    internal val favoritesLoadedState = MutableStateFlow(false)
    val favoritesLoaded: StateFlow<Boolean> = favoritesLoadedState.asStateFlow()
    /**
     * The first emission sets favoritesLoaded, which separates an empty list from one not loaded
     * yet; Lazily starts collecting on the first subscriber and never stops.
     */
    val favorites: StateFlow<List<Title>> = favoritesRepository.getFavorites()
        .onEach { favoritesLoadedState.value = true }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * The row as it was before hideProgress hid it; undo writes it back.
     */
    private var undoHistory: HomeMediaEntity? = null
    /**
     * Title paired with whether it was a favorite before the change, so undo re-adds when true and
     * removes when false; each action fills one slot and clears the other.
     */
    private var undoFavorite: Pair<Title, Boolean>? = null
    /**
     * A plain getter, not observable; callers must read it again after each change.
     */
    val canUndo: Boolean get() = undoHistory != null || undoFavorite != null
    fun onIntent(intent: MyXtvUiIntent) {
        when (intent) {
            is MyXtvUiIntent.PlayFavorite -> playFavorite(intent.title)
            is MyXtvUiIntent.OpenSeries -> openSeries(intent.title)
            MyXtvUiIntent.CloseSeries -> closeSeries()
            is MyXtvUiIntent.PlayEpisode -> playSeriesEpisode(intent.detail, intent.episode)
            is MyXtvUiIntent.RemoveFavorite -> removeFavorite(intent.title)
        }
    }

    fun refreshHistory() {
        historyRefresh.value++
    }

    /**
     * Series open the detail view, live channels go straight to the coordinator, and any other
     * kind ends in requestMovie, with movies re-fetched first for full data.
     */
    fun playFavorite(title: Title, origin: String = "MY_XTV") {
        val coordinator = PlaybackCoordinator.getInstance(getApplication())
        when (title.kind) {
            "series" -> openSeries(title)
            "live" -> coordinator.requestLive(title.id, title.title, true, origin)
            else -> {
        viewModelScope.launch {
            runCatching {
                val card = title
                val resolved = when (card.kind) {
                    "movie" -> contentRepository.getMovie(card.id)
                    else -> card
                }.normalizedVod()
                coordinator.requestMovie(resolved.id, resolved.title, origin = origin)
            }.onFailure { action { noticeState.value = "No pudimos resolver ese contenido." } }
        }
            }
        }
    }

    /**
     * Shares seriesJob and seriesGeneration with openSeries, so opening any title cancels the load
     * of the previous one.
     */
    fun openTitle(title: Title) {
        if (title.kind == "series") return openSeries(title)
        seriesJob?.cancel()
        val generation = ++seriesGeneration
        // The card is shown at once and replaced by the fetched header when it arrives.
        titleState.value = title.normalizedVod()
        seriesState.value = null
        programsState.value = emptyList()
        seriesErrorState.value = null
        seriesLoadingState.value = true
        seriesJob = viewModelScope.launch {
            try {
                val card = title
                val header = withTimeoutOrNull(12_000) {
                    when (card.kind) {
                        "movie" -> contentRepository.getMovie(card.id)
                        "live" -> contentRepository.getLiveChannel(card.id)
                        else -> card
                    }.normalizedVod()
                }
                // On a 12 second timeout the header is null and the original card is kept.
                if (generation == seriesGeneration) titleState.value = header ?: card
            } catch (c: CancellationException) {
                // Loading is cleared on cancellation only if no newer load owns the flag, and the
                // exception is rethrown so cancellation completes.
                if (generation == seriesGeneration) seriesLoadingState.value = false
                throw c
            } catch (_: Exception) {
                // A failed fetch keeps the original card, as a timeout does.
            }
            if (generation == seriesGeneration) seriesLoadingState.value = false
        }
    }

    /**
     * On success the detail is cached for history and playback, and the card title is replaced by
     * one built from the detail.
     */
    fun openSeries(title: Title) {
        seriesJob?.cancel()
        val generation = ++seriesGeneration
        seriesState.value = null
        seriesErrorState.value = null
        seriesLoadingState.value = true
        titleState.value = title.normalizedVod()
        programsState.value = emptyList()
        seriesJob = viewModelScope.launch {
            try {
                val detail = contentRepository.getSeriesInfo(title.id)
                if (generation == seriesGeneration) {
                    seriesCache[detail.id] = detail
                    seriesState.value = detail
                    titleState.value = detail.toTitle()
                }
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                if (generation == seriesGeneration) seriesErrorState.value =
                    "No se pudieron cargar los episodios. Intenta de nuevo."
            } finally {
                // finally clears loading on success, error and cancellation, but only while this
                // load is still current.
                if (generation == seriesGeneration) seriesLoadingState.value = false
            }
        }
    }

    fun closeSeries() {
        // The generation is bumped before the cancel, so a load that resumes anyway sees a
        // mismatch and writes nothing.
        seriesGeneration++
        seriesJob?.cancel()
        seriesState.value = null
        titleState.value = null
        programsState.value = emptyList()
        seriesErrorState.value = null
        seriesLoadingState.value = false
    }

    fun playSeriesEpisode(
        detail: SeriesDetailDto,
        episode: EpisodeDto,
        origin: String = "MY_XTV"
    ) {
        // The playback context is built from the whole series detail plus the chosen episode id.
        PlaybackCoordinator.getInstance(getApplication()).requestEpisode(
            SeriesPlaybackContext.from(detail, episode.id), episode.id, origin,
        )
        seriesErrorState.value = null
    }

    /**
     * The undo pair records true, so undo adds the title back.
     */
    fun removeFavorite(title: Title) = action {
        favoritesRepository.removeFavorite(title)
        undoHistory = null
        undoFavorite = title to true
        noticeState.value = "Se quitó de Mi lista"
    }

    fun toggleFavorite(title: Title) = action {
        // Reads one snapshot of favorites inside the mutex and compares by homeKey to decide
        // between adding and removing.
        val current = favoritesRepository.getFavorites().first()
        val wasFavorite = current.any { it.homeKey() == title.homeKey() }
        if (wasFavorite) favoritesRepository.removeFavorite(title) else favoritesRepository.addFavorite(title)
        undoHistory = null
        undoFavorite = title to wasFavorite
        noticeState.value = if (wasFavorite) "Se quitó de Mi lista" else "Se guardó en Mi lista"
    }

    fun hideProgress(item: HomeItem) = action {
        val key = item.key
        // Reuses the stored row when there is one; otherwise it builds one from the media with an
        // empty overview.
        val entity = database.homeMediaDao().get(key) ?: HomeMediaEntity(
            key,
            json.encodeToString(item.media.copy(overview = ""))
        )
        // Writing the row fires the history pipeline again, which then drops this item as hidden.
        database.homeMediaDao().put(entity.copy(hidden = true))
        // The copy saved for undo is the row before hidden was set, so undo makes it visible
        // again.
        undoHistory = entity
        undoFavorite = null
        noticeState.value = "Se quitó de Seguir viendo"
    }

    fun undo() = action {
        // Rewriting the saved row restores it, and the history pipeline shows the item again.
        undoHistory?.let { database.homeMediaDao().put(it) }
        undoFavorite?.let { (title, wasFavorite) ->
            if (wasFavorite) favoritesRepository.addFavorite(title)
            else favoritesRepository.removeFavorite(title)
        }
        // Both slots are cleared, so a second undo does nothing.
        undoHistory = null
        undoFavorite = null
        noticeState.value = "Cambio deshecho"
    }

    /**
     * Dismissing the notice also drops any pending undo.
     */
    fun clearNotice() {
        noticeState.value = null
        undoHistory = null
        undoFavorite = null
    }

    /**
     * Runs the block on viewModelScope under the mutex; cancellation is rethrown, and any other
     * exception replaces the notice with a generic save error.
     */
    private fun action(block: suspend () -> Unit) {
        viewModelScope.launch {
            actionMutex.withLock {
                try { block() } catch (c: CancellationException) { throw c } catch (e: Exception) {
                    noticeState.value = "No se pudo guardar el cambio. Intenta de nuevo."
                }
            }
        }
    }

    /**
     * Non-episode items play through playFavorite; an episode needs its series detail to find the
     * episode and build a playback context.
     */
    fun playHistory(item: HomeItem) {
        if (item.media.kind != "episode") {
            playFavorite(item.media)
            return
        }
        viewModelScope.launch {
            runCatching {
                val seriesId = item.seriesId ?: error("series not found")
                val coordinator = PlaybackCoordinator.getInstance(getApplication())
                // Uses the shared series cache, fetching and storing the detail only on a miss.
                val detail = seriesId.let { seriesCache.getOrPut(it) { contentRepository.getSeriesInfo(it) } }
                // Walks the seasons lazily and stops at the first episode whose id matches; no
                // match fails with a notice.
                val episode = detail.seasons.asSequence().flatMap { it.episodes.asSequence() }
                    .find { it.id == item.media.id }
                    ?: error("episode not found")
                coordinator.requestEpisode(SeriesPlaybackContext.from(detail, episode.id), episode.id, "MY_XTV")
            }.onFailure { action { noticeState.value = "No pudimos abrir ese episodio." } }
        }
    }
}
