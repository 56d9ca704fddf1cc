package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.local.EpgEventEntity

/**
 * Reads upcoming EPG events for a channel.
 */
interface EpgRepository {
    /**
     * Upcoming events for [channelId], at most [limit] by default.
     */
    suspend fun getUpcomingEvents(channelId: String, limit: Int = 10): List<EpgEventEntity>
}
