/*
 * Loads a title list with the given loader, caches non-empty results under the account and key,
 * and falls back to the earlier cached value on empty or failed loads.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.CatalogCache
import java.util.concurrent.CancellationException

// Falls back to the cached titles when loading fails or returns nothing.
internal suspend fun ContentRepositoryImpl.cachedTitles(
    cache: CatalogCache<List<Title>>,
    key: String,
    load: suspend () -> List<Title>,
): List<Title> {
    val nowMs = System.currentTimeMillis()
    val cached = cache.read(cacheAccount(), key, nowMs, 30_000L)
    return try {
        // Empty results are never written, so a previously cached non-empty list survives them.
        load().also { loaded -> if (loaded.isNotEmpty()) cache.write(cacheAccount(), key, loaded, null, nowMs) }
            .let { loaded -> loaded.ifEmpty { cached.value ?: loaded } }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a cache fallback.
        throw error
    } catch (error: Exception) {
        cached.value ?: throw IllegalStateException("$key-unavailable")
    }
}
