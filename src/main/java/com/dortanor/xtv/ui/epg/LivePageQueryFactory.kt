/*
 * Builds a page query for a category and adds guide timing only when channels are included and the
 * category is XTV_EVENTS.
 */
package com.dortanor.xtv.ui.epg

internal class LivePageQueryFactory {
    operator fun invoke(
        categoryId: String,
        startIndex: Int?,
        includeChannels: Boolean,
        windowMillis: Pair<String, String>,
        windowEndMillis: Long,
    ): LivePageQuery {
        // Otherwise the query gets period ALL, a null group and zero hours, even for XTV_EVENTS
        // when includeChannels is false.
        val fetchGuide = includeChannels && categoryId == "XTV_EVENTS"
        return LivePageQuery(
            category = categoryId,
            start = startIndex,
            r02 = includeChannels,
            moment = if (fetchGuide) windowMillis.first else "ALL",
            sport = if (fetchGuide) windowMillis.second else null,
            revision = if (fetchGuide) windowEndMillis else 0L,
        )
    }
}
