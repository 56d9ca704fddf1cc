/*
 * Holds the state for a movie browsing screen: category lists, the selected category, the search
 * text, the adult PIN dialog and a detail panel for one title. The selected category and trimmed
 * search feed the `movies` paging flow, which reuses or builds a cached paging stream per session,
 * category and search. Choosing the restricted category without valid adult access opens the PIN
 * dialog instead. A successful unlock clears the cache and selects that category, and a polling
 * loop undoes this when access lapses. Detail loads carry a revision number, so answers for a
 * replaced or closed detail are dropped.
 */
package com.dortanor.xtv.ui.movies

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.data.security.AdultAccessSession
import com.dortanor.xtv.data.security.SecureTokenStore
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.ui.paging.CachedPagingFlow
import com.dortanor.xtv.ui.paging.SessionPagingCache
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import retrofit2.HttpException

@HiltViewModel
class MoviesViewModel @Inject constructor(
    application: Application,
    private val repository: ContentRepository,
    private val secureTokenStore: SecureTokenStore? = null,
) : AndroidViewModel(application) {
    /**
     * Cache key for one paging stream. The session part comes from secureTokenStore, or a fixed
     * string when no store is injected, so streams from different sessions never share an entry.
     */
    private data class MoviePageKey(
        val session: String,
        val categoryId: String?,
        val search: String?,
    )

    /**
     * Configured with maxEntries = 8 and a lambda that calls dispose on a CachedPagingFlow the
     * cache lets go.
     */
    private val pageCache = SessionPagingCache<MoviePageKey, CachedPagingFlow<Title>>(
        maxEntries = 8,
    ) { flow -> flow.dispose() }

    private val _categories = MutableStateFlow<List<CategoryDto>>(emptyList())
    val categories: StateFlow<List<CategoryDto>> = _categories.asStateFlow()

    private val _platformCategories = MutableStateFlow<List<CategoryDto>>(emptyList())
    val platformCategories: StateFlow<List<CategoryDto>> = _platformCategories.asStateFlow()

    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId.asStateFlow()
    private val _adultPinVisible = MutableStateFlow(false)
    val adultPinVisible: StateFlow<Boolean> = _adultPinVisible.asStateFlow()
    private val _adultPinLoading = MutableStateFlow(false)
    val adultPinLoading: StateFlow<Boolean> = _adultPinLoading.asStateFlow()
    private val _adultPinError = MutableStateFlow<String?>(null)
    val adultPinError: StateFlow<String?> = _adultPinError.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedDetail = MutableStateFlow<Title?>(null)
    val selectedDetail: StateFlow<Title?> = _selectedDetail.asStateFlow()
    private val _detailLoading = MutableStateFlow(false)
    val detailLoading: StateFlow<Boolean> = _detailLoading.asStateFlow()
    private val _detailError = MutableStateFlow<String?>(null)
    val detailError: StateFlow<String?> = _detailError.asStateFlow()

    private var detailJob: Job? = null
    private var detailRevision: Long = 0L

    init {
        // Drops cached pages and leaves the restricted category once adult access expires.
        viewModelScope.launch {
            // The baseline is read once before the loop, so only a change from access to no access
            // triggers cleanup. Starting without access never clears anything.
            var hadAdultAccess = AdultAccessSession.hasValidAccess()
            while (true) {
                // Polling every five seconds means expiry is noticed up to five seconds late.
                delay(5_000L)
                val hasAdultAccess = AdultAccessSession.hasValidAccess()
                if (hadAdultAccess && !hasAdultAccess) {
                    // Cached pages may hold restricted titles loaded while access was valid.
                    pageCache.clear()
                    if (_selectedCategoryId.value == ADULT_RESTRICTED_CATEGORY_ID) {
                        _selectedCategoryId.value = null
                    }
                }
                hadAdultAccess = hasAdultAccess
            }
        }
        // Loads the plain categories first, then the platform groups. Either failure falls back to
        // an empty list. CancellationException is rethrown so that cancelling viewModelScope is
        // not swallowed by the generic catch.
        viewModelScope.launch {
            val allCategories = try {
                repository.getMovieCategories()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                emptyList()
            }
            // Duplicate ids keep their first entry. Platform grouping below still receives the
            // undeduplicated list.
            _categories.value = allCategories
                .distinctBy { category -> category.id }
            val advertisedGroups = try {
                repository.getMoviePlatformCategories()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                emptyList()
            }
            _platformCategories.value = movieCategoryGroups(
                allCategories,
                advertisedGroups,
            ).platforms
        }
    }

    /**
     * Empty or blank search becomes null, so "  " and "" map to the same pair.
     * distinctUntilChanged then ignores edits that only add spaces. With no search the pair passes
     * at once; with a search it waits 250 ms after the last change. flatMapLatest drops the
     * previous stream's collection.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val movies: Flow<PagingData<Title>> =
        combine(_selectedCategoryId, _searchQuery) { categoryId, query ->
            categoryId to query.trim().takeIf { it.isNotEmpty() }
        }
            .distinctUntilChanged()
            .debounce { (_, search) -> if (search == null) 0L else SEARCH_DEBOUNCE_MS }
            .flatMapLatest { (categoryId, search) ->
                val key = MoviePageKey(
                    session = secureTokenStore?.sessionCacheScope() ?: "test-session",
                    categoryId = categoryId,
                    search = search,
                )
                // Reusing the stream for an existing key keeps its loaded pages when the user
                // returns to a category. The scope's SupervisorJob is a child of the ViewModel's
                // job, so it ends with the ViewModel, and a failure in one stream does not cancel
                // the others.
                pageCache.getOrPut(key) {
                    val pagingScope = CoroutineScope(
                        viewModelScope.coroutineContext + SupervisorJob(viewModelScope.coroutineContext[Job]),
                    )
                    CachedPagingFlow(repository.getMovies(categoryId, search).cachedIn(pagingScope), pagingScope)
                }.flow
            }

    /**
     * Routes each UI intent to the matching public method.
     */
    fun onIntent(intent: MoviesUiIntent) {
        when (intent) {
            is MoviesUiIntent.SelectCategory -> selectCategory(intent.categoryId)
            is MoviesUiIntent.OpenDetail -> openMovie(intent.movie)
            MoviesUiIntent.CloseDetail -> closeDetail()
            is MoviesUiIntent.Play -> playMovie(intent.movie)
        }
    }

    fun submitAdultPin(pin: String) {
        // Ignores repeat submissions while a check is in flight.
        if (_adultPinLoading.value) return
        // For example "1234" passes, while "12a4" or "123" only sets the error, without a request.
        if (pin.length != 4 || pin.any { !it.isDigit() }) {
            _adultPinError.value = "Introduce un PIN de cuatro dígitos."
            return
        }
        _adultPinLoading.value = true
        _adultPinError.value = null
        viewModelScope.launch {
            try {
                repository.unlockAdult(pin)
                _adultPinVisible.value = false
                _adultPinError.value = null
                // Clearing before selecting means the restricted category and any other key start
                // with fresh pages under the new access. Going through selectCategory repeats its
                // access check.
                pageCache.clear()
                selectCategory(ADULT_RESTRICTED_CATEGORY_ID)
            } catch (error: HttpException) {
                // 400 and 429 get specific messages. Any other status shows its code, e.g.
                // "(500)".
                _adultPinError.value = when (error.code()) {
                    400 -> "PIN incorrecto. Intenta de nuevo."
                    429 -> "Demasiados intentos. Intenta más tarde."
                    else -> "No se pudo validar el PIN (${error.code()})."
                }
            } catch (_: Exception) {
                _adultPinError.value = "No pudimos verificar el PIN. Revisa tu conexión."
            } finally {
                // Runs on success and on every failure, so the dialog can be submitted again.
                _adultPinLoading.value = false
            }
        }
    }

    /**
     * Leaves the selected category unchanged.
     */
    fun dismissAdultPin() {
        _adultPinVisible.value = false
        _adultPinError.value = null
    }

    fun selectCategory(categoryId: String?) {
        // Without valid access the selection stays as it was and only the PIN dialog opens. After
        // a successful PIN, submitAdultPin calls back here.
        if (
            categoryId == ADULT_RESTRICTED_CATEGORY_ID &&
            !AdultAccessSession.hasValidAccess()
        ) {
            _adultPinError.value = null
            _adultPinVisible.value = true
            return
        }
        _selectedCategoryId.value = categoryId
    }

    fun setSearchQuery(query: String) {
        // Input is cut to 80 characters. The cache is cleared only when the trimmed text changes,
        // so "abc" to "abc " keeps every stream.
        val next = query.take(MAX_SEARCH_LENGTH)
        if (next.trim() != _searchQuery.value.trim()) pageCache.clear()
        _searchQuery.value = next
    }

    /**
     * The passed title is shown at once and replaced by the fetched detail when it arrives.
     * Example: opening A takes revision 1, and opening B takes revision 2. A's late result or
     * error then sees 1 ≠ 2 and leaves B's state, including its loading flag, untouched.
     */
    fun openMovie(movie: Title) {
        detailJob?.cancel()
        val revision = ++detailRevision
        _selectedDetail.value = movie
        _detailError.value = null
        _detailLoading.value = true
        detailJob = viewModelScope.launch {
            try {
                val detail = repository.getMovieDetail(movie.id)
                if (revision == detailRevision && _selectedDetail.value?.id == movie.id) {
                    _selectedDetail.value = detail
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (revision == detailRevision) {
                    _detailError.value = "No pudimos actualizar la información. Puedes reintentar."
                }
            } finally {
                if (revision == detailRevision) {
                    _detailLoading.value = false
                }
            }
        }
    }

    fun closeDetail() {
        // Bumping the revision first makes any job still finishing skip its writes.
        detailRevision++
        detailJob?.cancel()
        _selectedDetail.value = null
        _detailLoading.value = false
        _detailError.value = null
    }

    fun playMovie(movie: Title) {
        // A blank protocol falls back to "mp4" as the container extension.
        PlaybackCoordinator.getInstance(getApplication()).requestMovie(
            movieId = movie.id,
            title = movie.title,
            extension = movie.protocol.ifBlank { "mp4" },
            origin = "MOVIES",
        )
    }

    /**
     * The restricted id is compared against category selections, the length caps search input, and
     * the delay debounces non-empty searches.
     */
    private companion object {
        const val ADULT_RESTRICTED_CATEGORY_ID = "ADULT_RESTRICTED"
        const val MAX_SEARCH_LENGTH = 80
        const val SEARCH_DEBOUNCE_MS = 250L
    }
}
