/*
 * Drives the Home screen by keeping one HomeUiState in a MutableStateFlow, exposed as state, which
 * every loader and user intent changes through atomic copy updates. On construction it starts
 * collectors for profile isolation, favorites, the resume row and player status, then calls
 * refresh, which loads the catalog, the sports data and the live-experience events in parallel. UI
 * intents arrive through onIntent and fan out to hero-slide selection, the detail sheet, playback,
 * favorites and hide/undo actions. Generation and revision counters throw away results of
 * superseded detail loads and play requests, and a mutex runs stored user actions one at a time.
 */
package com.dortanor.xtv.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dortanor.xtv.data.LiveServerClock
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.local.HomeMediaEntity
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.data.network.SportsHomeResponseDto
import com.dortanor.xtv.data.profiles.ContinuityRepository
import com.dortanor.xtv.data.profiles.ProfileIsolation
import com.dortanor.xtv.data.profiles.ProfilesRepository
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.data.repository.FavoritesRepository
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerStatus
import com.dortanor.xtv.player.SeriesPlaybackContext
import dagger.hilt.android.lifecycle.HiltViewModel
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Hilt supplies the repositories, database and SavedStateHandle; the playback coordinator is
 * instead fetched as a shared instance from the application.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    application: Application,
    internal val repository: ContentRepository,
    internal val favoritesRepository: FavoritesRepository,
    internal val db: AppDatabase,
    private val saved: SavedStateHandle,
    internal val continuity: ContinuityRepository,
    private val profiles: ProfilesRepository,
) : AndroidViewModel(application) {
    /**
     * Shared playback coordinator: play sends requests to it, and its playbackState feeds the
     * recovery collector in init.
     */
    private val coordinator = PlaybackCoordinator.getInstance(application)
    /**
     * Every write goes through update, so coroutines running at the same time each apply their
     * copy to the latest value instead of overwriting each other.
     */
    internal val mutable = MutableStateFlow(HomeUiState())
    /**
     * Kept so refresh can cancel a run still in flight before starting a new one.
     */
    private var refreshJob: Job? = null
    companion object {
        private var auditReference = WeakReference<HomeViewModel?>(null)

        fun activeForAudit(): HomeViewModel? = null
    }
    fun markActiveForAudit() {}
    /**
     * Ignores unknown keys so remembered Title rows still decode when the stored JSON holds extra
     * fields.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    /**
     * Episode load for the open sheet; openInfo and closeInfo cancel it.
     */
    private var detailJob: Job? = null

    // Generation guard: incremented on every open/close so stale async results
    // cannot mutate the sheet after the user has navigated away.
    internal var detailGeneration: Long = 0

    // Newer play requests supersede older ones still resolving.
    private var playbackIntentRevision: Long = 0
    /**
     * The last non-series item sent to play; a player ERROR turns it into a recovery entry and
     * PLAYING clears it.
     */
    internal var pendingItem: HomeItem? = null
    internal var observedRequest: String? = null
    /**
     * Restores what the last hideResume changed; cleared by clearNotice, by a failed action and
     * after it runs once.
     */
    internal var undo: (suspend () -> Unit)? = null
    /**
     * Series details keyed by series id and filled lazily by getOrPut; nothing removes entries, so
     * later episode lookups reuse one fetch per series.
     */
    internal val seriesCache: MutableMap<String, SeriesDetailDto> = LinkedHashMap()
    /**
     * Makes action blocks wait their turn, so a hide and its undo, or two favorite toggles, never
     * interleave.
     */
    private val actionMutex = Mutex()

    val state: StateFlow<HomeUiState> = mutable.asStateFlow()

    /**
     * Read straight from the profiles repository on each access.
     */
    val activeProfile: StateFlow<ProfileDto?> get() = profiles.activeProfile

    // A 1-s ticker advances the event clock and event visibility while Home is active.
    private var homeActive = false
    /**
     * Calling it again while the ticker runs does nothing, and going inactive cancels it. Each
     * second the ticker copies the synchronized time into eventClockState and recomputes event
     * visibility. After 30 ticks it reloads the events, but only once a page with the expected
     * schema has arrived.
     */
    fun setHomeActive(active: Boolean) {
        homeActive = active
        if (!active) { r02Ticker?.cancel(); r02Ticker = null; return }
        if (r02Ticker?.isActive == true) return
        r02Ticker = viewModelScope.launch {
            var seconds = 0
            while (homeActive) {
                delay(1000)
                seconds += 1
                val now = r02Clock.nowMillis()
                eventClockState.value = now
                // Skips the state copy entirely when there are no events.
                if (mutable.value.r02Events.isNotEmpty()) {
                    mutable.update { current -> current.advanceEventVisibility(now) }
                }
                // Rehydrate from the server every 30 s.
                if (seconds >= 30 && r02Supported) { loadR02Events(); seconds = 0 }
            }
        }
    }
    private var r02Ticker: Job? = null
    /**
     * Set only after a page with the expected schema arrives; it gates the ticker's periodic
     * reload.
     */
    private var r02Supported = false
    /**
     * Built from a monotonic source and a wall-clock source; nowMillis is read only after
     * synchronize has seen the page's server time.
     */
    private val r02Clock = LiveServerClock(
        elapsed = { android.os.SystemClock.elapsedRealtime() },
        wall = { System.currentTimeMillis() },
    )
    /**
     * Starts at device wall time and is replaced by the synchronized time on each load and tick.
     */
    private val eventClockState = kotlinx.coroutines.flow.MutableStateFlow(System.currentTimeMillis())
    val eventNowMillis = eventClockState.asStateFlow()
    /**
     * A null page or another schema version returns before any state changes, so an unsupported
     * server never turns on periodic reloads. Events are the non-null event of each item, kept in
     * page order. Other failures are swallowed, but cancellation is rethrown so refresh and the
     * ticker can still stop this call.
     */
    internal suspend fun loadR02Events() {
        try {
            val page = repository.getLiveExperienceHome() ?: return
            if (page.schemaVersion != "xce-live-experience/1") return
            // The clock is synchronized before effective is read, so the stored time reflects the
            // server time of this page.
            r02Clock.synchronize(page.serverTimeUtc)
            r02Supported = true
            val effective = r02Clock.nowMillis()
            eventClockState.value = effective
            mutable.update { current ->
                current.copy(
                    r02Events = page.items
                        .mapNotNull { item -> item.event },
                    r02Loaded = true,
                    r02NowMillis = effective,
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            // Keep Home usable when the live experience feed fails.
        }
    }

    /**
     * The collectors start before refresh, so favorites, the resume row and player status are
     * already observed when the first catalog arrives.
     */
    init {
        viewModelScope.launch {
            // Hydrate the active profile first; isolation is applied even if that fails.
            runCatching { profiles.getActive() }
            // One gate serves every profile emission; collect handles profiles one at a time, so a
            // slow activation delays the next profile instead of overlapping it.
            val isolationGate = ProfileIsolation(getApplication(), db, continuity)
            profiles.activeProfile.collect { profile ->
                profile?.let { isolationGate.onProfileActivated(it.id) }
            }
        }
        viewModelScope.launch {
            favoritesRepository.getFavorites().collect { favorites ->
                mutable.update { current -> current.copy(favorites = favorites) }
            }
        }
        viewModelScope.launch {
            // collectLatest cancels a rebuild still running when a newer emission arrives, which
            // matters because episodeItem may fetch a series over the network.
            val progress = db.progressDao().observeRecent()
            val hidden = db.homeMediaDao().observe()
            // The catalog is combined only to trigger a rebuild; the lambda ignores its value.
            val home = state.map { it.catalog }.distinctUntilChanged()
            combine(progress, hidden, home) { recent, remembered, catalog -> Triple(recent, remembered, catalog) }
                .collectLatest { (resumeEntities, hiddenRows, _) ->
                    val hiddenKeys = hiddenRows.filter { it.hidden || it.watched }.map { it.mediaKey }.toSet()
                    val resume = resumeEntities.filter { it.contentId !in hiddenKeys }.mapNotNull { entry ->
                        try {
                            val seriesId = entry.seriesId
                            if (seriesId != null) {
                                // Episodes are rebuilt from series details; for example, contentId
                                // episode::42 becomes episodeId 42.
                                episodeItem(seriesId, entry.contentId.removePrefix("episode::"), entry)
                            } else {
                                // A non-episode entry needs a remembered row to rebuild its Title
                                // from; without one the entry is skipped.
                                hiddenRows.firstOrNull { it.mediaKey == entry.contentId }
                                    ?.let { row -> HomeItem(json.decodeFromString(Title.serializer(), row.titleJson), entry) }
                            }
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (error: Exception) {
                            // An undecodable row, or an episode missing from its series, drops
                            // only that entry.
                            null
                        }
                    }
                    mutable.update { current -> current.copy(resumes = resume) }
                }
        }
        viewModelScope.launch {
            coordinator.playbackState.collect { playbackState ->
                when (playbackState.status) {
                    // On ERROR the pending item becomes a recovery entry that keeps the current
                    // attempt count, so retries add up.
                    PlayerStatus.ERROR -> pendingItem?.let { item ->
                        mutable.update {
                            it.copy(recovery = HomeRecovery(item, "No se pudo autorizar este contenido. Intenta de nuevo.", it.recovery?.attempts ?: 0))
                        }
                    }
                    // A successful start clears both the pending item and any recovery banner.
                    PlayerStatus.PLAYING -> {
                        pendingItem = null
                        mutable.update { it.copy(recovery = null) }
                    }
                    else -> Unit
                }
            }
        }
        refresh()
    }

    // Focus restoration survives Activity recreation.
    var lastFocused: String
        get() = saved.get<String>("homeFocused") ?: "hero-play"
        set(value) { saved.set("homeFocused", value) }
    /**
     * Null means there is no live return target to restore.
     */
    var liveReturnFocusKey: String? get() = saved.get<String>("homeLiveReturnFocus"); set(value) { saved.set("homeLiveReturnFocus", value) }
    /**
     * Falls back to hero-play, like lastFocused.
     */
    var neighborKey: String get() = saved.get<String>("homeNeighbor") ?: "hero-play"; set(value) { saved.set("homeNeighbor", value) }
    /**
     * Each lane has its own saved key, homeLane:<lane>; it stays null until saveLaneCursor writes
     * one.
     */
    fun laneCursor(lane: String): String? = saved.get<String>("homeLane:$lane")
    fun saveLaneCursor(lane: String, key: String) = saved.set("homeLane:$lane", key)

    /**
     * Single entry point for UI intents; each branch delegates to the public method of the same
     * purpose.
     */
    fun onIntent(intent: HomeUiIntent) {
        when (intent) {
            HomeUiIntent.Refresh -> refresh()
            is HomeUiIntent.SelectSlide -> selectSlide(intent.index)
            HomeUiIntent.PinActiveSlide -> pinActiveSlideIfNeeded()
            is HomeUiIntent.OpenInfo -> openInfo(intent.item, intent.focusEpisodes)
            HomeUiIntent.CloseInfo -> closeInfo()
            is HomeUiIntent.Play -> play(intent.item)
            is HomeUiIntent.ToggleFavorite -> toggleFavorite(intent.item)
            is HomeUiIntent.HideResume -> hideResume(intent.item, intent.watched)
            HomeUiIntent.UndoLast -> undoLast()
            HomeUiIntent.ClearNotice -> clearNotice()
            HomeUiIntent.RetryRecovery -> retryRecovery()
            HomeUiIntent.DiscardRecovery -> discardRecovery()
            is HomeUiIntent.PlayEpisode -> playEpisode(intent.seriesId, intent.episodeId)
        }
    }

    /**
     * Pins whatever slide is active by copying its index and key into the selection; does nothing
     * if a slide is already pinned or there are no slides.
     */
    fun pinActiveSlideIfNeeded() {
        mutable.update {
            if (it.selectedSlideKey != null || it.heroSlides.isEmpty()) it else {
                val active = it.activeHeroSlide
                it.copy(currentSlideIndex = it.activeHeroSlideIndex, selectedSlideKey = active?.key)
            }
        }
    }
    // Records the visible hero slide; a manual commit also pins it.
    internal fun commitVisibleHero(key: String, manual: Boolean) {
        // An unknown key leaves state unchanged; a non-manual commit moves only the index and
        // keeps any existing pin.
        mutable.update { current ->
            val index = current.heroSlides.indexOfFirst { it.key == key }
            if (index < 0) current else current.copy(
                currentSlideIndex = index,
                selectedSlideKey = if (manual) key else current.selectedSlideKey,
            )
        }
    }
    /**
     * Returns the same state when nothing is pinned, so the StateFlow emits nothing.
     */
    internal fun releaseHeroSelectionAfterIdle() = mutable.update { if (it.selectedSlideKey == null) it else it.copy(selectedSlideKey = null) }
    fun selectSlide(index: Int) = mutable.update { current ->
        if (current.heroSlides.isEmpty()) current else {
            // Clamps out-of-range indices: with 4 slides, index 7 becomes 3 and -1 becomes 0; the
            // chosen slide is then pinned.
            val safeIndex = index.coerceIn(0, current.heroSlides.lastIndex)
            current.copy(currentSlideIndex = safeIndex, selectedSlideKey = current.heroSlides[safeIndex].key)
        }
    }

    override fun onCleared() {
        auditReference.apply { if (get() === this@HomeViewModel) clear() }
        super.onCleared()
    }

    private var lastContinuityRefreshAt = 0L
    /**
     * Limits continuity hydration to once per 30 s: after a run at t=100000, a call at t=120000
     * returns early and one at t=130000 runs. The time is recorded before the launch, so a failed
     * hydrate still waits the full window.
     */
    fun refreshContinuityOnResume(nowMs: Long = System.currentTimeMillis()) {
        if (nowMs - lastContinuityRefreshAt < 30_000) return
        lastContinuityRefreshAt = nowMs
        viewModelScope.launch { runCatching { continuity.hydrate(db.progressDao()) } }
    }

    /**
     * Fetches channels and agenda in parallel, each wrapped in runCatching so one failing leaves
     * the other usable. Missing channels fall back to an empty CHANNELS_ONLY response, and a
     * missing agenda to an empty list.
     */
    internal suspend fun loadSportsEvents() {
        try {
            val deferredPair = coroutineScope {
                val channelsDeferred = async { runCatching { repository.getSportsHome() } }
                val deferredAgenda = async { runCatching { repository.getSports72Agenda() } }
                val channelResult = channelsDeferred.await().getOrNull()
                    ?: SportsHomeResponseDto(mode = "CHANNELS_ONLY")
                val agendaResult = deferredAgenda.await().getOrNull().orEmpty()
                channelResult to agendaResult
            }
            val sportsPayload = deferredPair.first
            val sportsEvents = deferredPair.second
            val sportsEventList = homeProviderEvents(sportsPayload, sportsEvents)
            // Keyed by channel id so provider channels and locally known channels merge without
            // duplicates, with provider order first; capacity is at least 16.
            val channelsById = LinkedHashMap<String, SportsHomeChannelDto>(
                sportsPayload.channels.size.coerceAtLeast(16)
            )
            sportsPayload.channels.forEach { channel -> channelsById[channel.id] = channel }
            sportsEventList.forEach { event ->
                val channelId = event.liveChannelId ?: return@forEach
                val channel = runCatching { db.channelDao().getChannel(channelId) }.getOrNull() ?: return@forEach
                val existing = channelsById[channelId]
                if (existing == null) {
                    // A channel known only locally is appended, built from its database row.
                    channelsById[channelId] = SportsHomeChannelDto(
                        id = channel.streamId,
                        name = channel.name,
                        category = channel.categoryId,
                        icon = channel.logoUrl,
                    )
                } else if (existing.icon.isNullOrBlank() && !channel.logoUrl.isNullOrBlank()) {
                    // A provider channel without an icon takes the local logo and keeps its other
                    // fields.
                    channelsById[channelId] = existing.copy(icon = channel.logoUrl)
                }
            }
            val sportsChannels = channelsById.values.toList()
            mutable.update {
                // The status depends only on whether the agenda had events, not on the status the
                // provider sent.
                it.copy(
                    events = sportsEventList,
                    sportsChannels = sportsChannels,
                    sportsMode = if (sportsEvents.isNotEmpty()) "EVENTS_AND_CHANNELS" else "CHANNELS_ONLY",
                    sportsReady = true,
                    sportsUnavailable = false,
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            // A failure still marks sports as loaded, so the UI stops waiting and can show the
            // error.
            mutable.update {
                it.copy(
                    sportsReady = true,
                    sportsUnavailable = true,
                )
            }
        }
    }

    fun refreshSportsEvents() {
        viewModelScope.launch {
            loadSportsEvents()
        }
    }

    /**
     * Cancels any running refresh first. The spinner shows only while no catalog exists yet, so
     * refreshing over existing data keeps content on screen. supervisorScope lets each of the
     * loads (sports, events, feed, campaigns, catalog) fail on its own, and loading is cleared
     * only after all of them finish.
     */
    fun refresh() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            mutable.update { it.copy(loading = it.catalog.isEmpty(), errors = emptyMap()) }
            supervisorScope {
                launch { loadSportsEvents() }
                launch { loadR02Events() }
                launch { refreshHomeFeed() }
                launch { refreshClientHeroes() }
                launch {
                    try {
                        val catalog = repository.getHomeCatalog()
                        mutable.update { it.copy(catalog = catalog.map(::HomeItem)) }
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (error: Exception) {
                        moduleError("catalog", "Tu proveedor no pudo entregar el catálogo.")
                    }
                }
            }
            // Not reached when a newer refresh cancels this job; that refresh sets loading itself.
            mutable.update { it.copy(loading = false) }
        }
    }

    /**
     * Adds or replaces one module's message; refresh clears all messages before loading.
     */
    internal fun moduleError(module: String, message: String) = mutable.update { it.copy(errors = it.errors + (module to message)) }

    /**
     * Finds the season that contains the episode in the cached series; first throws when the
     * episode is absent, and callers catch that. The poster is a non-blank series poster, else the
     * cover, else empty; the backdrop is a non-blank episode still, else the series backdrop, else
     * empty.
     */
    internal suspend fun episodeItem(seriesId: String, episodeId: String, progress: ProgressEntity? = null): HomeItem {
        val series = seriesCache.getOrPut(seriesId) { repository.getSeriesInfo(seriesId) }
        val season = series.seasons.first { item -> item.episodes.any { it.id == episodeId } }
        val episode = season.episodes.first { it.id == episodeId }
        return HomeItem(
            Title(
                episode.id,
                "episode",
                series.name,
                episode.title,
                episode.plot.orEmpty(),
                poster = series.poster?.takeIf { it.isNotBlank() } ?: series.cover ?: "",
                backdrop = episode.still?.takeIf { it.isNotBlank() } ?: series.backdrop ?: "",
                protocol = episode.extension,
            ),
            progress, seriesId, season.seasonNumber, episode.episodeNumber,
        )
    }

    /**
     * Upserts the remembered row on the IO dispatcher, keeping hidden, watched and lastUsed from
     * any previous row; used, when given, replaces lastUsed.
     */
    internal suspend fun rememberMedia(item: HomeItem, used: Long? = null) {
        withContext(Dispatchers.IO) {
            val previous = db.homeMediaDao().get(item.key)
            // Stored without its stream URL.
            val stored = json.encodeToString(Title.serializer(), item.media.copy(stream = ""))
            db.homeMediaDao().put(HomeMediaEntity(item.key, stored, previous?.hidden ?: false, previous?.watched ?: false, used ?: previous?.lastUsed ?: 0L))
        }
    }

    /**
     * focusEpisodes is honored only for series.
     */
    fun openInfo(item: HomeItem, focusEpisodes: Boolean = false) {
        detailJob?.cancel()
        val generation = ++detailGeneration
        mutable.update {
            it.copy(
                detail = item,
                detailLoading = true,
                detailNote = null,
                detailError = null,
                series = null,
                programs = emptyList(),
                detailEpisodes = emptyList(),
                detailFocusEpisodes = focusEpisodes && item.media.kind == "series",
            )
        }
        // The generation was taken before the launch, so a job that finishes after a newer open or
        // a close drops its result even if cancellation came too late.
        detailJob = viewModelScope.launch {
            try {
                loadOpenInfo(item, generation)
                val episodes = if (item.media.kind == "series") {
                    val series = seriesCache.getOrPut(item.media.id) { repository.getSeriesInfo(item.media.id) }
                    // Episodes are flattened across seasons in order; each episodeItem hits the
                    // cache filled just above, so only one fetch is made per series.
                    series.seasons.flatMap { season -> season.episodes }.map { episode -> episodeItem(item.media.id, episode.id) }
                } else {
                    emptyList()
                }
                if (generation != detailGeneration) return@launch
                mutable.update { it.copy(detailEpisodes = episodes, detailLoading = false) }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                if (generation != detailGeneration) return@launch
                // The sheet keeps the item it was opened with and shows the error message.
                mutable.update { it.copy(detailLoading = false, detailError = "No se pudo actualizar esta ficha; se muestran los datos guardados.") }
            }
        }
    }

    /**
     * The generation is bumped before cancelling, so a job already past its last suspension still
     * sees a mismatch and drops its result.
     */
    fun closeInfo() {
        detailGeneration++
        detailJob?.cancel()
        mutable.update { it.copy(detail = null, detailError = null, series = null, programs = emptyList(), detailEpisodes = emptyList(), detailLoading = false, detailNote = null, detailFocusEpisodes = false) }
    }

    /**
     * Events are not played from here. Each call takes a new revision, and an older call that
     * resumes after its database work sees a different revision and stops, so only the latest
     * request reaches the coordinator. Series never become pendingItem, since they only open the
     * sheet.
     */
    fun play(item: HomeItem) {
        if (item.media.kind == "event") return
        val revision = ++playbackIntentRevision
        if (state.value.notice != null) clearNotice()
        if (item.media.kind != "series") pendingItem = item
        viewModelScope.launch {
            try {
                rememberMedia(item)
                // Playing an item clears its hidden and watched flags, putting it back in Continue
                // watching.
                db.homeMediaDao().get(item.key)?.let { db.homeMediaDao().put(it.copy(hidden = false, watched = false)) }
                if (revision != playbackIntentRevision) return@launch
                when (item.media.kind) {
                    "live" -> coordinator.requestLive(item.media.id, item.media.title, true, "HOME")
                    "series" -> {
                        // Series open the sheet focused on episodes, and the sheet stays open.
                        openInfo(item, focusEpisodes = true)
                        return@launch
                    }
                    "episode" -> {
                        val seriesId = item.seriesId ?: return@launch
                        val series = seriesCache.getOrPut(seriesId) { repository.getSeriesInfo(seriesId) }
                        val episode = series.seasons.flatMap { it.episodes }.first { it.id == item.media.id }
                        // Checked again because the series fetch above can suspend.
                        if (revision != playbackIntentRevision) return@launch
                        coordinator.requestEpisode(
                            SeriesPlaybackContext.from(series, episode.id),
                            episode.id,
                            "HOME",
                            item.progress?.progressMs ?: 0L,
                        )
                    }
                    else -> coordinator.requestMovie(item.media.id, item.media.title, item.media.protocol, "HOME", item.progress?.progressMs ?: 0L)
                }
                // Episode playback leaves the sheet open; other kinds close it.
                if (item.media.kind != "episode") closeInfo()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                // On failure, records a recovery entry that keeps the attempt count, moves to
                // slide index 0 and pins the failed item's key.
                mutable.update { it.copy(recovery = HomeRecovery(item, "No se pudo autorizar este contenido. Intenta de nuevo.", it.recovery?.attempts ?: 0), currentSlideIndex = 0, selectedSlideKey = item.key) }
            }
        }
    }

    /**
     * Builds the episode item first; if the series or episode cannot be resolved, a notice
     * replaces playback.
     */
    fun playEpisode(seriesId: String, episodeId: String) {
        viewModelScope.launch {
            try {
                val item = episodeItem(seriesId, episodeId)
                play(item)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                mutable.update { it.copy(notice = "No se pudo recuperar este episodio.") }
            }
        }
    }
    fun toggleFavorite(item: HomeItem) = action {
        ToggleFavoriteAction(item, this).run()
    }
    /**
     * Remembers the item first so there is a row to flag. The undo closure holds that row as it
     * was before hiding and restores it together with the remote flag.
     */
    fun hideResume(item: HomeItem, watched: Boolean = false) = action {
        rememberMedia(item)
        val current = db.homeMediaDao().get(item.key) ?: return@action
        db.homeMediaDao().put(current.copy(hidden = true, watched = watched))
        syncResumeHidden(item, true)
        undo = { db.homeMediaDao().put(current); syncResumeHidden(item, false) }
        mutable.update { it.copy(notice = if (watched) "Marcado como visto" else "Quitado de Continuar viendo", canUndo = true) }
    }
    internal suspend fun syncResumeHidden(item: HomeItem, hidden: Boolean) {
        val local = item.progress ?: return
        // Only movies and episodes sync; other kinds, and items without progress, stay local. The
        // kind prefix is stripped, so episode::42 is sent as 42, and hidden goes out as true or
        // null, never false.
        val remoteKind = when (item.media.kind) { "movie" -> "MOVIES"; "episode" -> "SERIES"; else -> return }
        // A failed remote sync is swallowed, so the local change still counts as done.
        try {
            continuity.put(remoteKind, local.contentId.removePrefix("${item.media.kind}::"), local.progressMs, local.durationMs, hidden.takeIf { it }, local.seriesId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
        }
    }
    /**
     * Runs the stored undo at most once, then clears it.
     */
    fun undoLast() = action { undo?.invoke(); undo = null; mutable.update { it.copy(notice = "Cambio deshecho", canUndo = false) } }
    /**
     * Dropping the notice also drops the undo, so undo only works while its notice is on screen.
     */
    fun clearNotice() { mutable.update { it.copy(notice = null, canUndo = false) }; undo = null }

    /**
     * Queues the block on actionMutex. Any failure replaces the notice with a generic error and
     * discards the pending undo.
     */
    private fun action(block: suspend () -> Unit) {
        viewModelScope.launch {
            actionMutex.withLock {
                try {
                    block()
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    mutable.update { state -> state.copy(notice = "No se pudo guardar el cambio. Intenta de nuevo.", canUndo = false) }; undo = null
                }
            }
        }
    }

    /**
     * Allows three retries: at attempts 0, 1 and 2 the count goes up and the item plays again, and
     * at 3 only a notice is shown. The raised count lasts because both the ERROR collector and
     * play's failure path copy attempts from the current recovery.
     */
    fun retryRecovery() {
        val recovery = state.value.recovery ?: return
        if (recovery.attempts >= 3) mutable.update { it.copy(notice = "Ya se intentó tres veces. Explora otro contenido o descarta el error.") }
        else {
            mutable.update { it.copy(recovery = recovery.copy(attempts = recovery.attempts + 1)) }
            play(recovery.item)
        }
    }
    /**
     * Resets the hero selection only when the pinned slide is the failed item, as play's failure
     * path pins it, and stops the player if it is still in ERROR.
     */
    fun discardRecovery() {
        pendingItem = null
        mutable.update { current ->
            val clearedKey = current.recovery?.item?.key
            val clearsSelection = clearedKey == current.selectedSlideKey
            current.copy(
                recovery = null,
                currentSlideIndex = if (clearsSelection) 0 else current.currentSlideIndex,
                selectedSlideKey = if (clearsSelection) null else current.selectedSlideKey,
            )
        }
        if (coordinator.playbackState.value.status == PlayerStatus.ERROR) coordinator.stop()
    }

    /**
     * Shortcuts: a movie plays directly, while a series opens the detail sheet.
     */
    fun playMovie(movie: Title) = play(HomeItem(movie))
    fun playSeries(series: Title) = openInfo(HomeItem(series))
}
