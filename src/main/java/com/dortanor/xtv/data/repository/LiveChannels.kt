/*
 * Returns live channels, serving the stored full catalog at once when it exists and refreshing it
 * in the background once stale; category requests always query the gateway.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.local.ChannelEntity
import java.util.concurrent.CancellationException

suspend fun ContentRepositoryImpl.loadLiveChannels(categoryId: String?): List<ChannelEntity> {
    // A category request gets an empty fallback, so a gateway error always throws.
    val cached = if (categoryId == null) channelDao.listCached() else emptyList()
    if (categoryId == null && cached.isNotEmpty()) {
        if (System.currentTimeMillis() - liveCatalogRefreshedAt > LIVE_CATALOG_FRESH_MS) {
            refreshLiveCatalogInBackground()
        }
        return cached
    }
    return try {
        val fresh = gateway.getLiveChannels(categoryId)
        if (categoryId == null && fresh.isNotEmpty()) {
            // Only a full, non-empty catalog replaces the stored copy and resets the staleness
            // clock.
            channelDao.replaceCatalog(fresh)
            liveCatalogRefreshedAt = System.currentTimeMillis()
        }
        fresh.ifEmpty { cached }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (cached.isNotEmpty()) cached else throw IllegalStateException("live-list-unavailable")
    }
}
