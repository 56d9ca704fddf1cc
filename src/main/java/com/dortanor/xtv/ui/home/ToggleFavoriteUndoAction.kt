/*
 * Reverses a favorite toggle. It restores the favorite's earlier stored entity, or removes a
 * favorite that did not exist before.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.FavoriteEntity

internal class ToggleFavoriteUndoAction(
    private val previous: FavoriteEntity?,
    private val model: HomeViewModel,
    private val media: Title
) {
    suspend fun run() {
        if (previous != null) {
            // The saved entity is written back directly, so the restored row is the record that
            // existed before the toggle.
            model.db.favoritesDao().addFavorite(previous)
        } else {
            model.favoritesRepository.removeFavorite(media)
        }
    }
}
