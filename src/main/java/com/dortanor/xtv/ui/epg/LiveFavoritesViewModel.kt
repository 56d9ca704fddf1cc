/*
 * Tracks which live channels are favorites and toggles one channel at a time, posting a message
 * after each attempt. channelIds keeps only "live" entries from the repository's favorites and
 * holds an empty set until the first emission. toggle reads the current status, then removes or
 * adds the channel. notice keeps the latest message until clearNotice sets it back to null.
 */
package com.dortanor.xtv.ui.epg

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.repository.FavoritesRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@HiltViewModel
class LiveFavoritesViewModel @Inject constructor(
    private val repository: FavoritesRepository,
) : ViewModel() {
    /**
     * Makes each toggle read the status only after the previous toggle has written it, so two
     * quick taps do not both see the same old value.
     */
    private val mutex = Mutex()
    val channelIds: StateFlow<Set<String>> = repository.getFavorites()
        .map { items -> items.filter { it.kind == "live" }.map { it.id }.toSet() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()
    fun clearNotice() { _notice.value = null }

    fun toggle(channel: ChannelEntity) {
        viewModelScope.launch {
            mutex.withLock {
                try {
                    val title = Title(
                        id = channel.streamId,
                        kind = "live",
                        title = channel.name,
                        poster = channel.logoUrl.orEmpty(),
                    )
                    // The lookup uses a "live::"-prefixed key, while add and remove take the Title
                    // built above.
                    val wasFavorite = repository.isFavorite("live::${channel.streamId}")
                    if (wasFavorite) repository.removeFavorite(title) else repository.addFavorite(title)
                    _notice.value = "${channel.name}${if (wasFavorite) " eliminado de Mi lista" else " añadido a Mi lista"}"
                } catch (cause: CancellationException) {
                    // Rethrown so that cancelling the scope ends the coroutine instead of showing
                    // the failure message.
                    throw cause
                } catch (_: Exception) {
                    // Any other failure shows a retry message instead of crashing the coroutine.
                    _notice.value = "No se pudo actualizar Mi lista. Inténtalo de nuevo."
                }
            }
        }
    }
}
