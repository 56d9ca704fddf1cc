/*
 * Toggles a home item in the favorites list, then best-effort syncs the movie or series watchlist.
 * It stores an undo action and posts a confirmation message to the state. Episodes are saved as
 * their parent series.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.Title
import kotlinx.coroutines.flow.update

internal class ToggleFavoriteAction(
    private val item: HomeItem,
    private val model: HomeViewModel
) {
    suspend fun run() {
        val media = if (item.media.kind == "episode") {
            // An episode with no seriesId exits here, with no favorite change, no message and the
            // previous undo left in place.
            val seriesId = item.seriesId ?: return
            Title(seriesId, "series", item.media.title, poster = item.media.poster)
        } else {
            item.media
        }
        // This lookup runs before the toggle, and it alone decides whether the item is added or
        // removed.
        val previous = model.db.favoritesDao().getFavorite(media.homeKey())
        val removed = previous != null
        if (removed) model.favoritesRepository.removeFavorite(media) else model.favoritesRepository.addFavorite(media)
        // Only movies and series are synced, so live titles change the local favorite only.
        val wrappedKind = when (media.kind) {
            "movie" -> "movie"
            "series" -> "series"
            else -> null
        }
        // Watchlist sync failures are ignored; the local favorite change stands.
        wrappedKind?.let { kind ->
            runCatching {
                if (removed) {
                    model.continuity.deleteWatchlist(kind, media.id)
                } else {
                    model.continuity.putWatchlist(kind, media.id)
                }
            }
        }
        // The undo captures the entity as it was before this toggle, so undo restores it exactly.
        model.undo = ToggleFavoriteUndoAction(previous, model, media)::run
        model.mutable.update {
            it.copy(
                notice = if (removed) "Quitado de Mi lista" else "Guardado en Mi lista",
                canUndo = true
            )
        }
    }
}
