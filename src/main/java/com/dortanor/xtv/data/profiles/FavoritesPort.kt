/*
 * Suspending local store of favorites, each one addressed by kind and id.
 */
package com.dortanor.xtv.data.profiles

/**
 * Storage local de favoritos.
 */
interface FavoritesPort {
    suspend fun add(favorite: LocalFavorite)
    suspend fun remove(kind: String, id: String)
    suspend fun get(kind: String, id: String): LocalFavorite?
    suspend fun all(): List<LocalFavorite>
}
