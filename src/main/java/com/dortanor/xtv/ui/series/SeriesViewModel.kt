/*
 * Backs a series browsing screen: the selected category and search text are merged, debounced and
 * turned into a paged title stream, and each session/category/search combination keeps its own
 * paging flow in a small cache. Two repository calls started at init merge their category lists
 * into one. Choosing the restricted adult category first requires a PIN, and a five-second poll
 * drops cached pages and that selection once access lapses. Opening a series loads its details
 * under a revision counter, so only the latest open or close sets the detail state. Episodes can
 * play only after those details have loaded.
 */
package com.dortanor.xtv.ui.series

import dagger.hilt.android.lifecycle.HiltViewModel
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.data.security.AdultAccessSession
import com.dortanor.xtv.data.security.SecureTokenStore
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.SeriesPlaybackContext
import com.dortanor.xtv.ui.paging.CachedPagingFlow
import com.dortanor.xtv.ui.paging.SessionPagingCache
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import retrofit2.HttpException

@HiltViewModel
class SeriesViewModel @Inject constructor(
    application: Application,
    private val repository: ContentRepository,
    private val secureTokenStore: SecureTokenStore? = null,
) : AndroidViewModel(application) {
    /**
     * Cache key for paging flows; the session part keeps pages loaded under different sessions
     * apart.
     */
    private data class SeriesPageKey(
        val session: String,
        val categoryId: String?,
        val search: String?,
    )

    /**
     * Holds at most eight flows, and every entry it evicts or clears is disposed.
     */
    private val pageCache = SessionPagingCache<SeriesPageKey, CachedPagingFlow<Title>>(
        maxEntries = 8,
        onEvict = CachedPagingFlow<Title>::dispose,
    )

    private val _categories = MutableStateFlow(emptyList<CategoryDto>())
    val categories = _categories.asStateFlow()
    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId = _selectedCategoryId.asStateFlow()
    private val _adultPinVisible = MutableStateFlow(false)
    val adultPinVisible = _adultPinVisible.asStateFlow()
    private val _adultPinLoading = MutableStateFlow(false)
    val adultPinLoading = _adultPinLoading.asStateFlow()
    private val _adultPinError = MutableStateFlow<String?>(null)
    val adultPinError = _adultPinError.asStateFlow()
    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()
    private val _selectedSeries = MutableStateFlow<SeriesDetailDto?>(null)
    val selectedSeries = _selectedSeries.asStateFlow()
    private val _openingSeries = MutableStateFlow<Title?>(null)
    val openingSeries = _openingSeries.asStateFlow()
    private val _detailError = MutableStateFlow<String?>(null)
    val detailError = _detailError.asStateFlow()
    private val _selectedSeasonNumber = MutableStateFlow<Int?>(null)
    val selectedSeasonNumber = _selectedSeasonNumber.asStateFlow()
    private val _detailLoading = MutableStateFlow(false)
    val detailLoading = _detailLoading.asStateFlow()
    /**
     * detailJob is the detail load in flight; every open and close bumps detailRevision so that a
     * finishing load can tell whether it is still current.
     */
    private var detailJob: Job? = null
    private var detailRevision = 0L

    /**
     * Blank or whitespace-only queries become null, so "" and "  " give the same pair and
     * distinctUntilChanged drops the repeat. Debounce is 0 ms without a query, so category changes
     * and cleared searches react at once, and 250 ms while typing. flatMapLatest stops collecting
     * the previous key's flow when a new key arrives.
     */
    @OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
    val series: Flow<PagingData<Title>> = combine(_selectedCategoryId, _searchQuery) { category, query ->
        category to query.trim().takeIf { it.isNotEmpty() }
    }.distinctUntilChanged()
        .debounce { (_, query) -> if (query == null) 0L else 250L }
        .flatMapLatest { (category, query) ->
            val key = SeriesPageKey(
                session = secureTokenStore?.sessionCacheScope() ?: "test-session",
                categoryId = category,
                search = query,
            )
            // Returning to a key seen before reuses its flow, so going back to a category with the
            // same search shows the pages already loaded instead of fetching again.
            pageCache.getOrPut(key) {
                // The SupervisorJob's parent is the view model's job, so this scope ends with
                // viewModelScope but can also be cancelled alone when its cache entry is disposed.
                val scope = CoroutineScope(viewModelScope.coroutineContext + SupervisorJob(viewModelScope.coroutineContext[Job]))
                CachedPagingFlow(
                    flow = repository.getSeries(category, query).cachedIn(scope),
                    scope = scope,
                )
            }.flow
        }

    init {
        // This poll runs for the whole life of the view model.
        viewModelScope.launch { keepAdultUiInSyncWithForegroundPolicy() }
        viewModelScope.launch {
            // Failures are ignored. Existing entries come first, and distinctBy keeps the first
            // item per id, so already loaded categories win any id clash.
            runCatching { repository.getSeriesCategories() }
                .onSuccess { remote -> _categories.value = (_categories.value + remote).distinctBy { it.id } }
        }
        viewModelScope.launch {
            try {
                val platform = repository.getSeriesPlatformCategories()
                // Platform categories go first and win id clashes. The two loads may finish in
                // either order, and each merges with the current list instead of replacing it.
                _categories.value = (platform + _categories.value).distinctBy { it.id }
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling viewModelScope still ends this coroutine instead of
                // being caught as an ordinary failure.
                throw cancelled
            } catch (_: Exception) {
                // Keep the categories already loaded.
            }
        }
    }

    fun onIntent(intent: SeriesUiIntent) {
        when (intent) {
            is SeriesUiIntent.SelectCategory -> selectCategory(intent.categoryId)
            is SeriesUiIntent.OpenSeries -> openSeries(intent.series)
            SeriesUiIntent.CloseSeries -> closeSeries()
            is SeriesUiIntent.SelectSeason -> selectSeason(intent.seasonNumber)
            is SeriesUiIntent.PlayEpisode -> playEpisode(intent.episode)
        }
    }

    fun submitAdultPin(pin: String) {
        // Ignores submissions while a check is running, so a double tap sends a single request.
        if (_adultPinLoading.value) return
        // Checked locally before any network call: "123" or "12a4" only set the error message.
        if (pin.length != 4 || pin.any { !it.isDigit() }) {
            _adultPinError.value = "Introduce un PIN de cuatro d\u00edgitos."
            return
        }
        _adultPinLoading.value = true
        _adultPinError.value = null
        viewModelScope.launch {
            try {
                repository.unlockAdult(pin)
                _adultPinVisible.value = false
                _adultPinError.value = null
                // Pages cached before the unlock are dropped. The category is then selected
                // through selectCategory, which runs the same access check.
                pageCache.clear()
                // Selecting the restricted category opens the authorized adult workspace.
                selectCategory("ADULT_RESTRICTED")
            } catch (error: HttpException) {
                // Only 400 and 429 get their own messages; any other status, such as 500, is shown
                // with its code.
                _adultPinError.value = when (error.code()) {
                    400 -> "PIN incorrecto. Intenta de nuevo."
                    429 -> "Demasiados intentos. Intenta más tarde."
                    else -> "No se pudo validar el PIN (${error.code()})."
                }
            } catch (_: Exception) {
                _adultPinError.value = "No pudimos verificar el PIN. Revisa tu conexión."
            } finally {
                // Runs on every outcome, so the prompt can be submitted again.
                _adultPinLoading.value = false
            }
        }
    }

    /**
     * Closes the prompt and leaves the current category unchanged.
     */
    fun dismissAdultPin() {
        _adultPinVisible.value = false
        _adultPinError.value = null
    }

    fun selectCategory(categoryId: String?) {
        // Without valid access the selection stays as it was and the PIN prompt opens instead; any
        // other id, including null, is applied directly.
        if (categoryId == "ADULT_RESTRICTED" && !AdultAccessSession.hasValidAccess()) {
            _adultPinError.value = null
            _adultPinVisible.value = true
            return
        }
        _selectedCategoryId.value = categoryId
    }

    private suspend fun keepAdultUiInSyncWithForegroundPolicy() {
        // Only a change from authorized to unauthorized between two polls triggers the reset, so
        // staying unauthorized does nothing, and a lapse can go unnoticed for up to five seconds.
        var wasAuthorized = AdultAccessSession.hasValidAccess()
        while (true) {
            delay(5000L)
            val isAuthorized = AdultAccessSession.hasValidAccess()
            if (wasAuthorized && !isAuthorized) {
                // Drop authorized adult pages and return to a clean unrestricted workspace.
                pageCache.clear()
                // Resetting to null changes the key, so the series flow switches to the
                // unrestricted list.
                if (_selectedCategoryId.value == "ADULT_RESTRICTED") {
                    _selectedCategoryId.value = null
                }
            }
            wasAuthorized = isAuthorized
        }
    }

    fun setSearchQuery(query: String) {
        // Caps input at 80 characters. Typing "abc " after "abc" keeps the cache, because the
        // trimmed values match.
        val next = query.take(80)
        // Clear only when the trimmed query actually changes.
        if (next.trim() != _searchQuery.value.trim()) {
            pageCache.clear()
        }
        _searchQuery.value = next
    }

    /**
     * Cancels any earlier load, resets the detail state and exposes the tapped title at once,
     * before its details arrive.
     */
    fun openSeries(series: Title) {
        detailJob?.cancel()
        detailRevision += 1L
        val revision = detailRevision
        _openingSeries.value = series
        _selectedSeries.value = null
        _selectedSeasonNumber.value = null
        _detailError.value = null
        _detailLoading.value = true
        detailJob = viewModelScope.launch {
            try {
                val detail = repository.getSeriesInfo(series.id)
                // Drops a result that arrives after a newer open or a close.
                if (revision != detailRevision) return@launch
                _selectedSeries.value = detail
                // Picks the first season with episodes, then the first season, else null. With
                // season 0 empty and season 1 holding five episodes, season 1 is chosen.
                _selectedSeasonNumber.value = detail.seasons.firstOrNull { it.episodes.isNotEmpty() }?.seasonNumber
                    ?: detail.seasons.firstOrNull()?.seasonNumber
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                if (revision == detailRevision) {
                    _detailError.value = "No pudimos actualizar esta serie. Reintenta la carga."
                }
            } finally {
                // Only the current load clears the flag, so a superseded load cannot end a newer
                // load's spinner early.
                if (revision == detailRevision) _detailLoading.value = false
            }
        }
    }

    fun closeSeries() {
        // The revision is bumped first, so the cancelled job's catch and finally see a mismatch
        // and leave this cleared state alone.
        detailRevision += 1L
        detailJob?.cancel()
        _detailLoading.value = false
        _openingSeries.value = null
        _detailError.value = null
        _selectedSeries.value = null
        _selectedSeasonNumber.value = null
    }

    fun selectSeason(seasonNumber: Int) {
        // The number is stored as given, without checking that the loaded series has that season.
        _selectedSeasonNumber.value = seasonNumber
    }

    fun playEpisode(episode: EpisodeDto) {
        // Does nothing until details have loaded.
        val context = _selectedSeries.value ?: return
        // The loaded series and the episode id form the playback context; the origin is
        // always "SERIES".
        PlaybackCoordinator.getInstance(getApplication()).requestEpisode(
            context = SeriesPlaybackContext.from(context, episode.id),
            episodeId = episode.id,
            origin = "SERIES",
        )
    }
}
