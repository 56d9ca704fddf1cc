/*
 * Exposes a debounced catalogue search and starts playback for a chosen result. Query edits and
 * retry bumps are merged, debounced by 300 ms, and each new pair cancels the search still running.
 * The busy flag, message and completed query are updated from inside that search flow, so the UI
 * reads a consistent status beside the results.
 */
package com.dortanor.xtv.ui.search

import dagger.hilt.android.lifecycle.HiltViewModel
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.player.PlaybackCoordinator
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class SearchViewModel @Inject constructor(
    application: Application,
    private val repository: ContentRepository
) : AndroidViewModel(application) {
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    private val _searchMessage = MutableStateFlow<String?>(null)
    val searchMessage: StateFlow<String?> = _searchMessage.asStateFlow()
    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()
    /**
     * Bumping this counter re-emits the combined pair even when the query text is unchanged, which
     * a StateFlow would otherwise drop as a duplicate.
     */
    private val revision = MutableStateFlow(0)
    /**
     * Holds the last query whose search finished, failed or was skipped as too short.
     */
    private val completed = MutableStateFlow("")
    val completedQuery: StateFlow<String> = completed.asStateFlow()

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val searchResults: StateFlow<List<Title>> = combine(_query, revision) { query, nonce -> query to nonce }
        .debounce(300)
        .flatMapLatest { (query, _) -> flow {
            // A query under two trimmed characters, such as " a ", never reaches the repository
            // and yields an empty list.
            if (query.trim().length < 2) { completed.value = query; _isSearching.value = false; emit(emptyList()); return@flow }
            _isSearching.value = true
            _searchMessage.value = null
            try {
                val result = repository.searchContentResult(query)
                completed.value = query
                if (result.partial) _searchMessage.value = "Algunas fuentes no están disponibles."
                emit(result.items)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) { completed.value = query; _searchMessage.value = "No se pudo consultar el catálogo. Intenta de nuevo."; emit(emptyList()) } finally { _isSearching.value = false }
        } }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    fun onIntent(intent: SearchUiIntent) = when (intent) {
        is SearchUiIntent.UpdateQuery -> updateQuery(intent.query)
        is SearchUiIntent.OpenResult -> playResult(intent.title)
    }

    /**
     * The busy flag is raised at once because the rerun only starts after the 300 ms debounce.
     */
    fun retry() { _isSearching.value = true; revision.value += 1 }

    fun updateQuery(newQuery: String) {
        // Input is capped at 80 characters, so extra typing past the cap changes nothing.
        val bounded = newQuery.take(80)
        if (_query.value == bounded) return
        _searchMessage.value = null
        _query.value = bounded
        _isSearching.value = newQuery.trim().length >= 2
    }

    fun playResult(title: Title) {
        val coordinator = PlaybackCoordinator.getInstance(getApplication())
        // A series needs an episode first; any other kind plays as a movie, with "mp4" used when
        // the protocol is blank.
        when (title.kind) {
            "live" -> coordinator.requestLive(title.id, title.title, true, "SEARCH")
            "series" -> coordinator.reportExternalError("Selecciona un episodio antes de reproducir una serie.")
            else -> coordinator.requestMovie(title.id, title.title, title.protocol.ifBlank { "mp4" }, "SEARCH")
        }
    }
}
