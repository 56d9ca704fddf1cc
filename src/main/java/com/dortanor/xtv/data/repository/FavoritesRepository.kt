/*
 * Defines favorites storage for titles: a live Flow of all favorites, suspending add and remove,
 * and a membership check, with title-based removal delegating to the string-key overload.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.Title
import kotlinx.coroutines.flow.Flow

/**
 * Manages user favorites of [Title]s.
 */
interface FavoritesRepository {

    /**
     * Get all favorite titles.
     */
    fun getFavorites(): Flow<List<Title>>

    /**
     * Add a title to favorites.
     */
    suspend fun addFavorite(title: Title)

    /**
     * Remove the exact typed favorite. A raw content id is only accepted
     * when it points to exactly one favorite and is otherwise rejected as
     * ambiguous instead of mutating an arbitrary matching title.
     */
    suspend fun removeFavorite(title: Title) {
        // Builds the typed key kind::id, e.g. kind movie and id 42 give movie::42.
        removeFavorite("${title.kind}::${title.id}")
    }
    suspend fun removeFavorite(contentId: String)

    /**
     * Check if a title is already favorited.
     */
    suspend fun isFavorite(contentId: String): Boolean
}
