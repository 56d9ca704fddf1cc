/*
 * Stores favorites through the DAO under a kind::id key and maps rows back to Titles by stripping
 * that prefix. Removal and lookup try the exact key first, then match the bare id across all rows.
 * Each local add or remove is then mirrored through the optional sync repository, whose failures
 * never undo the local write.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.FavoriteEntity
import com.dortanor.xtv.data.local.FavoritesDao
import com.dortanor.xtv.data.normalizedVod
import com.dortanor.xtv.data.profiles.ProfileItemsRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Local favorites storage, strongly typed as kind::id. A raw-id lookup must
 * identify exactly one row. Every transition is mirrored fire-and-forget;
 * local success continues if sync fails.
 */
class FavoritesRepositoryImpl(
    private val favoritesDao: FavoritesDao,
    private val sync: ProfileItemsRepository? = null,
) : FavoritesRepository {

    override fun getFavorites(): Flow<List<Title>> =
        favoritesDao.getAllFavorites().map { list -> list.map { 
            // For kind movie, movie::42 becomes 42; a key without that prefix is left unchanged.
            val parsedId = it.contentId.removePrefix("${it.kind}::")
            Title(id = parsedId, kind = it.kind, title = it.title, poster = it.poster).normalizedVod()
        } }

    override suspend fun addFavorite(title: Title) {
        val entity = FavoriteEntity(
            contentId = "${title.kind}::${title.id}", // Prefixed with kind
            title = title.title,
            poster = title.poster,
            addedAt = System.currentTimeMillis(),
            kind = title.kind
        )
        favoritesDao.addFavorite(entity)
        // Mirror the add
        mirror(title.kind, title.id, deleted = false)
    }

    override suspend fun removeFavorite(contentId: String) {
        // The identity must name exactly one favorite. A bare raw id is accepted
        // only when it is unambiguous.
        val exact = favoritesDao.getFavorite(contentId)
        val target = exact ?: run {
            // Fallback for a bare id compares it with each row's key minus its own kind prefix.
            val matches = favoritesDao.getAllFavorites().first().filter { candidate ->
                candidate.contentId.removePrefix("${candidate.kind}::") == contentId
            }
            // Two matches, e.g. movie::42 and series::42 for id 42, throw IllegalArgumentException
            // instead of picking one.
            require(matches.size <= 1) { "Typed favorite identity required" }
            // No match yields null, which makes the method return without deleting or mirroring.
            matches.singleOrNull()
        } ?: return
        // Deletes by the stored key and mirrors the row's own kind and stripped id, not the
        // caller's string.
        favoritesDao.removeFavorite(target.contentId)
        // Mirror with actual removed identity
        mirror(
            target.kind,
            target.contentId.removePrefix("${target.kind}::"),
            deleted = true,
        )
    }

    /**
     * True on an exact key or any bare-id match; unlike removal, several matches are not rejected.
     */
    override suspend fun isFavorite(contentId: String): Boolean =
        favoritesDao.getFavorite(contentId) != null ||
            favoritesDao.getAllFavorites().first().any { candidate ->
                candidate.contentId.removePrefix("${candidate.kind}::") == contentId
            }

    /** Mirrors a favorite change to the backend; failures other than cancellation are ignored. */
    private suspend fun mirror(kind: String, id: String, deleted: Boolean) {
        // Kinds without a wire catalog are never mirrored.
        val catalog = ProfileItemsRepository.wireCatalog(kind) ?: return
        try {
            sync?.mirror("FAVORITE", catalog, id, deleted)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops; all other exceptions
            // are swallowed.
            throw ce
        } catch (_: Exception) {
            // Fire-and-forget
        }
    }
}
