/*
 * Connects FavoritesDao to the profile layer's FavoritesPort. Every call converts between
 * LocalFavorite and FavoriteEntity by building or splitting the combined key.
 */
package com.dortanor.xtv.data.local

import com.dortanor.xtv.data.profiles.FavoritesPort
import com.dortanor.xtv.data.profiles.LocalFavorite
import kotlinx.coroutines.flow.first

/**
 * Room-backed [FavoritesPort]. Rows are keyed by "kind::id".
 */
class RoomFavoritesPort(private val dao: FavoritesDao) : FavoritesPort {

    /**
     * Takes only the first emission of the live query, so the caller gets a one-time snapshot
     * ordered newest first.
     */
    override suspend fun all(): List<LocalFavorite> = dao.getAllFavorites().first().map { it.toLocal() }

    override suspend fun get(kind: String, id: String): LocalFavorite? =
        dao.getFavorite("$kind::$id")?.toLocal()

    override suspend fun add(favorite: LocalFavorite) {
        // A second add with the same kind and id replaces the earlier row through REPLACE, which
        // also overwrites its addedAt.
        dao.addFavorite(
            FavoriteEntity(
                contentId = "${favorite.kind}::${favorite.id}",
                kind = favorite.kind,
                title = favorite.title,
                poster = favorite.poster,
                addedAt = favorite.addedAt
            )
        )
    }

    override suspend fun remove(kind: String, id: String) {
        dao.removeFavorite("$kind::$id")
    }

    /**
     * Removes the "kind::" prefix to get the id back. For example, kind "movie" with contentId
     * "movie::123" gives "123". A key without that prefix is returned whole.
     */
    private fun FavoriteEntity.toLocal() = LocalFavorite(
        kind = kind,
        id = contentId.removePrefix("$kind::"),
        title = title,
        poster = poster,
        addedAt = addedAt,
    )
}
