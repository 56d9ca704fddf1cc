/*
 * Backs the live TV guide screen. It turns the category, event filter, focus index and search text
 * into paged channel queries, tracks the focused channel and its programme guide, and forwards
 * tune, fullscreen and retry actions to the shared PlaybackCoordinator. When r02Enabled is on,
 * rows from LiveExperienceRepository take precedence over network EPG fetches, and the
 * "XTV_EVENTS" category switches focus, tuning and timing to event rows. Loops started in init
 * keep a server-synchronised clock ticking, prune expired rows, re-check adult access and refresh
 * metadata, but they work only while setUiActive(true) is in effect. Adult categories are gated by
 * a PIN dialog, and home screen requests are deduplicated by request id in SavedStateHandle.
 */
package com.dortanor.xtv.ui.epg

import dagger.hilt.android.lifecycle.HiltViewModel
import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import com.dortanor.xtv.data.ChannelRepository
import com.dortanor.xtv.data.LiveServerClock
import com.dortanor.xtv.data.eventApproaching
import com.dortanor.xtv.data.eventMoment
import com.dortanor.xtv.data.eventTuneChannelId
import com.dortanor.xtv.data.eventVisible
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.data.network.ContentGatewayV2
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.data.network.LiveEventDto
import com.dortanor.xtv.data.publishedEventHasChannel
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.data.repository.LiveExperienceRepository
import com.dortanor.xtv.data.security.AdultAccessSession
import com.dortanor.xtv.data.security.SecureTokenStore
import com.dortanor.xtv.data.security.isAdultCategory
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.ui.home.HomeEventRequest
import com.dortanor.xtv.ui.home.HomeLiveIntent
import com.dortanor.xtv.ui.home.HomeLiveRequest
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import retrofit2.HttpException

@HiltViewModel
class EpgViewModel @Inject constructor(
    application: Application,
    private val contentRepository: ContentRepository,
    contentGateway: ContentGatewayV2,
    private val database: AppDatabase,
    private val savedState: SavedStateHandle,
    private val secureTokenStore: SecureTokenStore
) : AndroidViewModel(application) {

    /**
     * Shared coordinator through which every preview, live and fullscreen change passes; its
     * playbackState flows back into the playing and previewing fields below.
     */
    private val playbackCoordinator: PlaybackCoordinator =
        PlaybackCoordinator.getInstance(application)
    private val channelRepository = ChannelRepository(contentRepository, database.channelDao())
    /**
     * The repository receives secureTokenStore.sessionCacheScope() through a lambda rather than as
     * a fixed value.
     */
    internal val experience = LiveExperienceRepository(contentGateway, {
        secureTokenStore.sessionCacheScope()
    })
    /**
     * When false, channelQueries forces the moment to "ALL", focus and tune skip row-based
     * handling, and the metadata loop idles.
     */
    internal val r02Enabled = MutableStateFlow(true)
    val r02Available: StateFlow<Boolean> = r02Enabled.asStateFlow()
    val experienceRows = experience.rows; val experiencePage = experience.page
    /**
     * Pair of moment and optional sport that defaults to "ALL" with no sport; setEventFilter
     * compares it as a whole.
     */
    private val eventFilter = MutableStateFlow("ALL" to null as String?)
    val selectedEventFilter: StateFlow<Pair<String, String?>> = eventFilter.asStateFlow()
    private val _channelSearch = MutableStateFlow("")
    val channelSearch: StateFlow<String> = _channelSearch.asStateFlow()
    /**
     * Built from a monotonic source and wall time. synchronize is fed serverTimeUtc from the
     * initial snapshot and from event details, and every event visibility check reads nowMillis.
     */
    internal val clock = LiveServerClock({ SystemClock.elapsedRealtime() }, { System.currentTimeMillis() })
    /**
     * Snapshot of clock.nowMillis that moves only on the ticker loop in init or when the UI
     * becomes active, so observers see stepped updates rather than continuous time.
     */
    private val time = MutableStateFlow(clock.nowMillis())
    val serverNow = time.asStateFlow()
    /**
     * Gates both background loops in init; while it is false, the clock ticker and the metadata
     * refresh do no work.
     */
    private var uiActive = false
    /**
     * Event whose source list is shown. It is set by showEventInformation, receiveHomeEvent and
     * tune, and the ticker clears it once the event no longer has a published channel.
     */
    private val sourceEvent = MutableStateFlow<LiveEventDto?>(null)
    val eventSources = sourceEvent.asStateFlow()

    private val _syncingCatalog = MutableStateFlow(false)
    val syncingCatalog: StateFlow<Boolean> = _syncingCatalog.asStateFlow()

    internal val _categories = MutableStateFlow<List<CategoryDto>>(emptyList())
    val categories: StateFlow<List<CategoryDto>> = _categories.asStateFlow()

    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId.asStateFlow()

    internal val _focusedChannel = MutableStateFlow<ChannelEntity?>(null)
    val focusedChannel: StateFlow<ChannelEntity?> = _focusedChannel.asStateFlow()

    internal val _focusedEpg = MutableStateFlow<List<LiveEpgProgramDto>>(emptyList())
    val focusedEpg: StateFlow<List<LiveEpgProgramDto>> = _focusedEpg.asStateFlow()

    private val _epgLoading = MutableStateFlow(false)
    val epgLoading: StateFlow<Boolean> = _epgLoading.asStateFlow()

    private val _adultPinDialogVisible = MutableStateFlow(false)
    val adultPinDialogVisible: StateFlow<Boolean> = _adultPinDialogVisible.asStateFlow()
    /**
     * Category to select after a successful PIN unlock; submitAdultPin falls back to
     * "ADULT_RESTRICTED" when this is null.
     */
    private val _adultPinPendingCategory = MutableStateFlow<String?>(null)
    private val _adultUnlockLoading = MutableStateFlow(false)
    val adultUnlockLoading: StateFlow<Boolean> = _adultUnlockLoading.asStateFlow()
    private val _adultUnlockError = MutableStateFlow<String?>(null)
    val adultUnlockError: StateFlow<String?> = _adultUnlockError.asStateFlow()
    /**
     * Held so that dismissAdultPinDialog can cancel an unlock that is still running.
     */
    private var adultUnlockJob: Job? = null

    private val _epgError = MutableStateFlow<String?>(null)
    val epgError: StateFlow<String?> = _epgError.asStateFlow()

    internal val _previewingChannelId = MutableStateFlow<String?>(null)
    val previewingChannelId: StateFlow<String?> = _previewingChannelId.asStateFlow()

    internal val _playingChannelId = MutableStateFlow<String?>(null)
    val playingChannelId: StateFlow<String?> = _playingChannelId.asStateFlow()

    internal val _playbackMode = MutableStateFlow(PlaybackMode.PREVIEW)
    val playbackMode: StateFlow<PlaybackMode> = _playbackMode.asStateFlow()

    /**
     * Caps concurrent guide fetches from ensureGuideEpg at three; further fetches suspend until a
     * permit is free.
     */
    private val guideLimiter = Semaphore(3)
    /**
     * Channel ids whose guide fetch is already launched, so repeated EnsureGuide intents for the
     * same row do not start duplicate requests.
     */
    private val guideInFlight = mutableSetOf<String>()
    /**
     * Per-channel guide cache, bounded in ensureGuideEpg.
     */
    private val _guideEpg = MutableStateFlow<Map<String, List<LiveEpgProgramDto>>>(emptyMap())
    val guideEpg: StateFlow<Map<String, List<LiveEpgProgramDto>>> = _guideEpg.asStateFlow()
    /**
     * Channels whose last guide fetch failed; an id is removed again on success or by
     * retryGuideEpg.
     */
    private val _guideEpgFailures = MutableStateFlow<Set<String>>(emptySet())
    val guideEpgFailures: StateFlow<Set<String>> = _guideEpgFailures.asStateFlow()
    /**
     * Index of a channel to open the list at. It is set from a home request and cleared whenever
     * the category or the event filter changes.
     */
    private val incomingStart = MutableStateFlow<Int?>(null)

    /**
     * Stream id the screen should move to after a home request; selectCategory clears it.
     */
    private val homeTarget = MutableStateFlow<String?>(null)
    val homeTargetChannelId: StateFlow<String?> = homeTarget.asStateFlow()

    /**
     * Rebuilt whenever the category, focus index, r02Enabled flag, event filter or the
     * repository's structuralRevision changes. The revision is kept in the query so that a new
     * revision passes distinctUntilChanged and triggers a rebuild. With r02Enabled off, the moment is forced to "ALL" while the sport is still
     * passed through.
     */
    private val channelQueries = combine(
        _selectedCategoryId, incomingStart, r02Enabled, eventFilter, experience.structuralRevision
    ) { category, focusIndex, r02, events, revision ->
        LivePageQuery(category, focusIndex, r02, if (r02) events.first else "ALL", events.second, revision)
    }.distinctUntilChanged()
    /**
     * Combines each distinct query with the search text into a pager from the experience
     * repository.
     */
    private val channelPaging = LiveChannelQueryGenerations(viewModelScope, channelQueries, _channelSearch) { query, search ->
        experience.pager(query.category, query.moment, query.sport, search).flow
    }

    val pagedChannels: Flow<PagingData<ChannelEntity>> = channelPaging.pagedChannels
    /**
     * Delegates to channelPaging, which was given _channelSearch when it was built.
     */
    fun setChannelSearch(value: String) = channelPaging.setQuery(value)

    /**
     * Refreshes time at once on activation, so the UI does not show a value frozen since it went
     * inactive until the next tick.
     */
    fun setUiActive(value: Boolean) {
        uiActive = value
        if (value) time.value = clock.nowMillis()
    }
    private var metadataRefresh: Job? = null
    private var catalogSyncJob: Job? = null

    /**
     * Returns the event of the experience row keyed by channelId, or null for a null id, a missing
     * row or a row without an event.
     */
    fun focusedEvent(channelId: String?) = channelId?.let { experience.rows.value[it]?.event }
    /**
     * Maps a stream id to the row key that focus should land on. Outside "XTV_EVENTS", or when the
     * id is itself a CHANNEL row, the id comes back unchanged. Otherwise the first EVENT row that
     * lists it among its sources supplies the key: a source stream "123" inside row "r02_evt_9"
     * yields "r02_evt_9". With no match, the id is returned as is.
     */
    fun focusAnchorFor(actualId: String): String {
        if (_selectedCategoryId.value != "XTV_EVENTS") return actualId
        if (experience.rows.value[actualId]?.kind == "CHANNEL") return actualId
        return experience.rows.value.entries.firstOrNull { (_, row) ->
            row.kind == "EVENT" && row.event?.sources?.any { it.streamId == actualId } == true
        }?.key ?: actualId
    }
    /**
     * Does nothing for an unchanged pair. Otherwise it cancels pending focus and EPG jobs and
     * clears focus, guide and preview candidate before the filter changes, so nothing from the old
     * list leaks into the new query. incomingStart is reset so the new list does not reopen at an
     * old index.
     */
    fun setEventFilter(moment: String, sport: String?) {
        if (eventFilter.value == moment to sport) return
        focusJob?.cancel(); epgJob?.cancel(); _focusedChannel.value = null; _epgLoading.value = false
        _focusedEpg.value = emptyList(); playbackCoordinator.setPreviewCandidateChannel(null)
        incomingStart.value = null; eventFilter.value = moment to sport
    }
    /**
     * Opens the source panel only if the focused event still has a published channel at the
     * current clock time; otherwise the panel is cleared.
     */
    fun showEventInformation(channelId: String?) {
        sourceEvent.value = focusedEvent(channelId)?.takeIf { publishedEventHasChannel(it, clock.nowMillis()) }
    }
    fun closeEventInformation() { sourceEvent.value = null }

    /**
     * Stores the request id in SavedStateHandle, so the same request delivered again, even after
     * the view model is recreated from saved state, is ignored.
     */
    fun receiveHomeEvent(request: HomeEventRequest) {
        if (savedState.get<String>("homeEventRequest") == request.requestId) return
        savedState.set("homeEventRequest", request.requestId)
        // Clears any search so the target row can appear in the unfiltered list.
        if (_channelSearch.value.isNotEmpty()) setChannelSearch("")
        viewModelScope.launch {
            try {
                // Server time from the detail response resynchronises the clock before the
                // published check reads it.
                val detail = experience.event(request.eventId); clock.synchronize(detail.serverTimeUtc)
                if (!publishedEventHasChannel(detail.event, clock.nowMillis())) return@launch
                // Switching category clears the previous focus; the filter is then set to the
                // event's own moment with no sport.
                selectCategory("XTV_EVENTS")
                eventFilter.value = eventMoment(detail.event, clock.nowMillis()) to null
                // The target key is "r02_evt_<id>" for events whose agendaOrigin is "XTV",
                // otherwise the representative stream id, or null when that id is blank.
                homeTarget.value = detail.event.agendaOrigin.takeIf { it == "XTV" }
                    ?.let { "r02_evt_${detail.event.id}" } ?: detail.event.representativeStreamId.takeIf { it.isNotBlank() }
                if (request.openSources) sourceEvent.value = detail.event
            } catch (e: CancellationException) { throw e } catch (_: Exception) { _epgError.value = "La transmisión ya no está en la agenda. Puedes explorar LIVE." }
        }
    }

    /**
     * Single entry point for UI intents. Because the when is used as an expression, it must cover
     * every intent, so a new intent type will not compile until it is routed here.
     */
    fun onIntent(intent: EpgUiIntent) = when (intent) {
        is EpgUiIntent.HomeRequest -> receiveHomeRequest(intent.request)
        is EpgUiIntent.SelectCategory -> selectCategory(intent.categoryId)
        is EpgUiIntent.ChannelFocused -> onChannelFocused(intent.channel)
        is EpgUiIntent.Tune -> tune(intent.channel)
        is EpgUiIntent.EnsureGuide -> ensureGuideEpg(intent.channelId)
        EpgUiIntent.ExitFullscreen -> exitFullscreen()
        EpgUiIntent.RetryPlayback -> retry()
        is EpgUiIntent.SubmitAdultPin -> submitAdultPin(intent.pin)
        EpgUiIntent.DismissAdultPin -> dismissAdultPinDialog()
        EpgUiIntent.SyncChannels -> syncChannels()
        is EpgUiIntent.RetryGuide -> retryGuideEpg(intent.channelId)
    }

    /**
     * Ignored while a sync is running. An empty channel or category response leaves the stored
     * catalog or categories untouched, and the error is cleared only after both calls succeed. The
     * syncing flag is reset in finally on every path, including cancellation.
     */
    fun syncChannels() {
        if (_syncingCatalog.value) return
        catalogSyncJob = viewModelScope.launch {
            try {
                _syncingCatalog.value = true
                val channels = contentRepository.getLiveChannels(null)
                if (channels.isNotEmpty()) database.channelDao().replaceCatalog(channels)
                val categories = contentRepository.getLiveCategories()
                if (categories.isNotEmpty()) _categories.value = categories
                _epgError.value = null
            } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
                _epgError.value = "Error al sincronizar canales: ${exception.message}"
            } finally { _syncingCatalog.value = false }
        }
    }

    /**
     * Skips channels that are already cached or already in flight; add returns false for an id
     * already present, so the check and the reservation happen in one step.
     */
    fun ensureGuideEpg(channelId: String) {
        if (channelId in _guideEpg.value || !guideInFlight.add(channelId)) return
        // A failure marks the channel in guideEpgFailures. The in-flight reservation is released
        // in finally whether the fetch succeeds, fails or is cancelled.
        viewModelScope.launch {
            try {
                guideLimiter.withPermit {
                    // Requests 18 programmes per channel for the guide cache, against 12 for the
                    // focused channel.
                    val epg = contentRepository.getLiveEpg(channelId, 18)
                    var next = _guideEpg.value + (channelId to epg)
                    // Bounds the cache. The map built by plus keeps insertion order, so once it
                    // passes 140 entries only the 110 most recently added survive; adding the
                    // 141st entry drops the 31 oldest.
                    if (next.size > 140) next = next.entries.toList().takeLast(110).associate { it.key to it.value }
                    _guideEpg.value = next
                    _guideEpgFailures.value = _guideEpgFailures.value - channelId
                }
            } catch (exception: CancellationException) { throw exception } catch (_: Exception) { _guideEpgFailures.value = _guideEpgFailures.value + channelId
            } finally { guideInFlight.remove(channelId) }
        }
    }

    /**
     * Clears the failure mark and any cached entry first, because ensureGuideEpg returns early for
     * a cached id.
     */
    fun retryGuideEpg(channelId: String) {
        _guideEpgFailures.value = _guideEpgFailures.value - channelId
        _guideEpg.value = _guideEpg.value - channelId
        ensureGuideEpg(channelId)
    }

    fun channelsFor(query: String) = channelPaging.channelsFor(query)

    /**
     * Launches the page collectors, the clock ticker, the playback-state mirror, the initial
     * snapshot load and the metadata refresh loop, all in viewModelScope.
     */
    init {
        viewModelScope.launch {
            experience.page.collect { page ->
                page?.let {
                    // Each page overwrites the error with its selectionFailure, so a page without
                    // one clears an earlier message; unsupportedFallback, when present, then
                    // replaces it.
                    _epgError.value = it.selectionFailure
                    it.fallbackCategories?.let { fallback -> _categories.value = fallback }
                    it.unsupportedFallback?.let { reason -> _epgError.value = reason }
                }
            }
        }
        // Each page also resynchronises the clock, refreshes the categories and the focused row.
        viewModelScope.launch { experience.page.collect(PageCollector(this@EpgViewModel)) }
        // Advances the server clock and prunes expired rows while the UI is active.
        viewModelScope.launch {
            // Ticks every second while the UI is active and either a source panel is open or the
            // events category has an event approaching its start; otherwise it ticks every five
            // seconds.
            while (true) {
                val active = uiActive && (sourceEvent.value != null || _selectedCategoryId.value == "XTV_EVENTS" && experience.rows.value.values.any { it.event?.let { e -> eventApproaching(e, clock.nowMillis()) } == true })
                delay(if (uiActive && active) 1_000L else 5_000L)
                // All the work below happens only while uiActive is true; an inactive tick just
                // sleeps again.
                if (uiActive) { time.value = clock.nowMillis()
                // When pruneExpired returns true and the focused stream is an event row (prefix
                // "r02_evt_") that is no longer present, focus, guide and preview candidate are
                // cleared.
                if (experience.pruneExpired(time.value) && _focusedChannel.value?.streamId?.startsWith("r02_evt_") == true && experience.rows.value[_focusedChannel.value?.streamId] == null) { _focusedChannel.value = null; _focusedEpg.value = emptyList(); playbackCoordinator.setPreviewCandidateChannel(null) }
                // Closes the source panel once its event has no published channel at the new time.
                sourceEvent.value?.takeIf { !publishedEventHasChannel(it, time.value) }?.let { sourceEvent.value = null }
                // Falls back to no category when adult access has lapsed while an adult category
                // is selected.
                if (isAdultCategory(_selectedCategoryId.value) && !AdultAccessSession.hasValidAccess()) selectCategory(null) }
            }
        }
        viewModelScope.launch {
            // Mirrors coordinator state: previewing id, playing id and mode; tune compares against
            // the playing id to choose between expanding and requesting.
            playbackCoordinator.playbackState.collect(PlayerStateCollector(this@EpgViewModel))
        }
        viewModelScope.launch {
            try {
                // A null snapshot leaves categories and clock as they were; a failure shows a
                // catalog error message.
                val snapshot = experience.initialize()
                if (snapshot != null) {
                    clock.synchronize(snapshot.serverTimeUtc)
                    _categories.value = snapshot.categories.map { CategoryDto(it.id, it.name, it.parentId) }
                    r02Enabled.value = true
                }
            } catch (e: CancellationException) { throw e } catch (_: Exception) { _epgError.value = "El catálogo XCE no está disponible. Reintenta en unos momentos." }
        }
        // Polls every 15 seconds and refreshes metadata when a new programme end has passed or the
        // interval has elapsed.
        metadataRefresh = viewModelScope.launch {
            var last = SystemClock.elapsedRealtime(); var lastEnd: Long? = null
            var lastCategory: String? = null; var primed = false
            while (true) { delay(15_000); if (!uiActive || !r02Enabled.value) continue
                val category = _selectedCategoryId.value; val now = SystemClock.elapsedRealtime()
                // The first active tick, and any tick after a category change, only restarts the
                // timer, so switching category never triggers an immediate refresh.
                if (!primed || category != lastCategory) { last = now; lastEnd = null; lastCategory = category; primed = true; continue }
                // End time of the first focused program, only once it has already passed.
                val endUtc = _focusedEpg.value.firstOrNull()?.end?.let { raw -> runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull() }
                    ?.takeIf { it <= clock.nowMillis() }
                // Events refresh every minute and other categories every five minutes. For
                // example, with the timer set at 0 s in "XTV_EVENTS", the ticks at 15, 30 and 45 s
                // skip and the 60 s tick refreshes.
                val event = category == "XTV_EVENTS"
                val interval = if (event) 60_000L else 300_000L
                // An unseen programme end bypasses the interval. If the first focused programme
                // ended at T and lastEnd is not T, the refresh runs now and T is recorded, so the
                // same end does not fire again.
                if ((endUtc == null || endUtc == lastEnd) && now - last < interval) continue
                if (endUtc != null && endUtc != lastEnd) lastEnd = endUtc
                // Events pass the current moment and sport filter; other categories use "ALL" with
                // no sport.
                try { experience.refreshMetadata(category, if (event) eventFilter.value.first else "ALL", if (event) eventFilter.value.second else null)
                    // Re-reads the open source event from the refreshed rows, using the same key
                    // rule as receiveHomeEvent. The panel closes if the row is gone, now holds a
                    // different event id, or the event is no longer visible.
                    sourceEvent.value?.let { old -> sourceEvent.value = (experience.rows.value[if (old.agendaOrigin == "XTV") "r02_evt_${old.id}" else old.representativeStreamId]?.event?.takeIf { it.id == old.id && eventVisible(it, clock.nowMillis()) }) }
                } catch (e: CancellationException) { throw e } catch (_: Exception) { }
                // The timer restarts even after a failed refresh, whose error is swallowed, so a
                // failure waits a full interval before the next try.
                last = now
            } }
    }

    /**
     * Deduplicated by request id, like receiveHomeEvent. The channel is read from the local
     * database; if it is not there, the remote list is searched and the match is cached. A channel
     * missing from both shows the unavailable message.
     */
    fun receiveHomeRequest(request: HomeLiveRequest) {
        if (savedState.get<String>("homeLiveRequest") == request.requestId) return
        savedState.set("homeLiveRequest", request.requestId)
        if (_channelSearch.value.isNotEmpty()) setChannelSearch("")
        viewModelScope.launch {
            try {
                catalogSyncJob?.join()
                var focusChannel = database.channelDao().getChannel(request.channelId)
                if (focusChannel == null) {
                    val remote = contentRepository.getLiveChannels()
                        .firstOrNull { it.streamId == request.channelId }
                        ?: throw IllegalStateException("Channel no longer available")
                    database.channelDao().insertAll(listOf(remote))
                    focusChannel = remote
                }
                // Adult channels are not focused without valid access, and no PIN dialog is opened
                // on this path.
                if (isAdultCategory(focusChannel.categoryId) && !AdultAccessSession.hasValidAccess()) {
                    _epgError.value = "El canal solicitado está protegido por PIN."
                    return@launch
                }
                // Shows the unfiltered list. The category is set directly rather than through
                // selectCategory, which would clear homeTarget.
                _selectedCategoryId.value = null
                homeTarget.value = focusChannel.streamId

                // The count returned by countBefore for the target, with a null second argument,
                // becomes the focus index and reaches LivePageQuery through incomingStart.
                val under = database.channelDao().countBefore(focusChannel.streamId, null)
                incomingStart.value = under
                onChannelFocused(focusChannel)
                // Only PLAY_LIVE starts playback, with autoplay and "HOME" as the source; other
                // intents just focus the channel.
                if (request.actionIntent == HomeLiveIntent.PLAY_LIVE) {
                    playbackCoordinator.requestLive(focusChannel.streamId, focusChannel.name, true, "HOME")
                }
            } catch (e: CancellationException) { throw e } catch (_: Exception) {
                _epgError.value = "El canal solicitado ya no está disponible. Puedes explorar otros canales."
            }
        }
    }

    private var epgJob: Job? = null
    private var focusJob: Job? = null

    /**
     * Without valid access, an adult category opens the PIN dialog and is remembered instead of
     * selected. Reselecting the current category does nothing. Otherwise focus, pending jobs,
     * guide, error, preview candidate, home target and focus index are all reset before the new
     * category is published.
     */
    fun selectCategory(categoryId: String?) {
        if (isAdultCategory(categoryId) && !AdultAccessSession.hasValidAccess()) {
            _adultPinPendingCategory.value = categoryId
            _adultUnlockError.value = null
            _adultUnlockLoading.value = false
            _adultPinDialogVisible.value = true
            return
        }
        if (_selectedCategoryId.value == categoryId) return
        focusJob?.cancel()
        epgJob?.cancel()
        _focusedChannel.value = null
        _epgLoading.value = false
        _focusedEpg.value = emptyList()
        _epgError.value = null
        playbackCoordinator.setPreviewCandidateChannel(null)
        homeTarget.value = null
        incomingStart.value = null
        _selectedCategoryId.value = categoryId
    }

    /**
     * Without valid access, an adult channel, or any channel under an adult category, clears
     * focus. Refocusing the same stream does nothing.
     */
    fun onChannelFocused(channel: ChannelEntity) {
        if ((isAdultCategory(channel.categoryId) || isAdultCategory(_selectedCategoryId.value)) &&
            !AdultAccessSession.hasValidAccess()
        ) {
            focusJob?.cancel()
            epgJob?.cancel()
            _epgLoading.value = false
            _focusedChannel.value = null
            _focusedEpg.value = emptyList()
            playbackCoordinator.setPreviewCandidateChannel(null)
            return
        }
        if (_focusedChannel.value?.streamId == channel.streamId) return
        _focusedChannel.value = channel
        // With r02Enabled and a known row, the guide comes from the row itself and no network
        // fetch is made. CHANNEL rows show their current and next programme; EVENT rows show none
        // and also drop the preview candidate.
        experience.rows.value[channel.streamId]?.let { row ->
            if (r02Enabled.value) {
                focusJob?.cancel(); epgJob?.cancel(); _epgError.value = null; _epgLoading.value = false
                _focusedEpg.value = if (row.kind == "CHANNEL") listOfNotNull(row.currentProgram, row.nextProgram) else emptyList()
                if (row.kind == "CHANNEL") playbackCoordinator.setFocusedChannel(channel.streamId)
                else playbackCoordinator.setPreviewCandidateChannel(null)
                return
            }
        }
        // Other channels are marked focused at once, but the preview candidate and the guide fetch
        // wait 350 ms. Each new focus cancels the previous jobs, so scrolling quickly past
        // channels starts neither.
        playbackCoordinator.setFocusedChannel(channel.streamId)
        focusJob?.cancel()
        focusJob = viewModelScope.launch {
            delay(350)
            if (_focusedChannel.value?.streamId == channel.streamId) {
                playbackCoordinator.setPreviewCandidateChannel(channel.streamId)
            }
        }
        epgJob?.cancel()
        _epgError.value = null; _focusedEpg.value = emptyList(); _epgLoading.value = true
        epgJob = viewModelScope.launch {
            delay(350)
            try {
                val programs = contentRepository.getLiveEpg(channel.streamId, 12)
                // Results, errors and the loading reset apply only if this channel is still
                // focused, so a stale job cannot overwrite a newer focus. Cancellation is
                // rethrown, so a cancelled job writes no error.
                if (_focusedChannel.value?.streamId == channel.streamId) _focusedEpg.value = programs
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                if (_focusedChannel.value?.streamId == channel.streamId) {
                    _epgError.value = "No se pudo cargar la guía. Intenta de nuevo."
                }
            } finally {
                if (_focusedChannel.value?.streamId == channel.streamId) _epgLoading.value = false
            }
        }
    }

    /**
     * Without valid access, opens the PIN dialog with the channel's adult category pending, or
     * "ADULT_RESTRICTED" when only the selected category is adult.
     */
    fun tune(channel: ChannelEntity) {
        if (
            (isAdultCategory(channel.categoryId) || isAdultCategory(_selectedCategoryId.value)) &&
            !AdultAccessSession.hasValidAccess()
        ) {
            _adultPinPendingCategory.value = channel.categoryId.takeIf { isAdultCategory(it) } ?: "ADULT_RESTRICTED"
            _adultUnlockError.value = null
            _adultUnlockLoading.value = false
            _adultPinDialogVisible.value = true
            return
        }

        // For EVENT rows with r02Enabled, eventTuneChannelId picks the stream to play. When it
        // returns null, the source panel opens if the event still has a published channel;
        // otherwise nothing happens.
        experience.rows.value[channel.streamId]?.event?.let { event ->
            if (r02Enabled.value && experience.rows.value[channel.streamId]?.kind == "EVENT") {
                val playable = eventTuneChannelId(event, clock.nowMillis())
                if (playable == null) { if (publishedEventHasChannel(event, clock.nowMillis())) sourceEvent.value = event; return }
                if (_playingChannelId.value == playable) playbackCoordinator.expandLiveToFullscreen()
                else playbackCoordinator.requestLive(playable, event.title, false, "LIVE")
                return
            }
        }
        // Tuning the channel that is already playing expands it to fullscreen; any other channel
        // is requested without autoplay, with "LIVE" as the source.
        if (_playingChannelId.value == channel.streamId) {
            playbackCoordinator.expandLiveToFullscreen()
        } else {
            playbackCoordinator.requestLive(
                channelId = channel.streamId,
                title = channel.name,
                fullscreen = false,
                origin = "LIVE"
            )
        }
    }

    fun exitFullscreen() = playbackCoordinator.collapseLiveToPreview()
    fun retry() = playbackCoordinator.manualRetry()

    /**
     * Ignored while an unlock is running. The PIN must be exactly four digits, so "12a4" or "123"
     * fail locally without a request.
     */
    fun submitAdultPin(pin: String) {
        if (_adultUnlockLoading.value) return
        if (pin.length != 4 || !pin.all(Char::isDigit)) {
            _adultUnlockError.value = "Introduce un PIN de 4 dígitos."
            return
        }
        _adultUnlockLoading.value = true
        _adultUnlockError.value = null
        adultUnlockJob = viewModelScope.launch {
            try {
                // On success the dialog closes and the pending category is selected;
                // selectCategory runs its access check again.
                contentRepository.unlockAdult(pin)
                _adultUnlockLoading.value = false
                _adultPinDialogVisible.value = false
                _adultUnlockError.value = null
                val pendingCategory = _adultPinPendingCategory.value ?: "ADULT_RESTRICTED"
                _adultPinPendingCategory.value = null
                selectCategory(pendingCategory)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: HttpException) {
                _adultUnlockLoading.value = false
                // HTTP errors map to messages by status. 400, 404 and 429 each have their own
                // message, and any other code appears in a generic one.
                _adultUnlockError.value = when (error.code()) {
                    400 -> "PIN incorrecto. Inténtalo de nuevo."
                    404 -> "La verificación de Adultos no está disponible (404). El contenido sigue protegido."
                    429 -> "Acceso bloqueado por demasiados intentos. Intenta más tarde."
                    else -> "Error del servidor (${error.code()}). Intenta más tarde."
                }
            } catch (_: Exception) {
                _adultUnlockLoading.value = false
                _adultUnlockError.value = "No se pudo verificar el PIN. Comprueba tu conexión."
            }
        }
    }

    /**
     * Cancelling the job makes an in-flight unlock that reacts to cancellation rethrow instead of
     * selecting the category; all dialog state is reset here.
     */
    fun dismissAdultPinDialog() {
        adultUnlockJob?.cancel()
        adultUnlockJob = null
        _adultPinDialogVisible.value = false
        _adultPinPendingCategory.value = null
        _adultUnlockError.value = null
        _adultUnlockLoading.value = false
    }

}
