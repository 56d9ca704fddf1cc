/*
 * Holds a serializable record of where the player was opened from, including list anchors and
 * focus key, and refreshes it from the finished player state. afterPlayback copies the played item
 * into the record and keeps series fields only for series episodes.
 */
package com.dortanor.xtv.ui.player

import com.dortanor.xtv.player.ContentDomain
import com.dortanor.xtv.player.PlayerUiState
import com.dortanor.xtv.player.SeriesPlaybackContext
import kotlinx.serialization.Serializable

@Serializable
data class PlayerReturnContext(
    val owner: String,
    val surface: String,
    val contentId: String?,
    val seriesId: String? = null,
    val seasonNumber: Int? = null,
    val episodeId: String? = null,
    val categoryId: String? = null,
    val filter: String? = null,
    val anchors: Map<String, PlayerListAnchor> = emptyMap(),
    val focusKey: String? = null,
    val displayTitle: String? = null,
    val subtitle: String? = null,
) {
    fun afterPlayback(
        state: PlayerUiState,
        series: SeriesPlaybackContext?
    ): PlayerReturnContext {
        // With domain NONE the context is returned unchanged.
        if (state.domain == ContentDomain.NONE) return this
        // The episode lookup runs only for a series item with a content id and a series context;
        // otherwise episode is null and seasonNumber becomes null.
        val episode = if (state.domain == ContentDomain.VOD_SERIES && state.contentId != null && series != null) {
            series.find(state.contentId)
        } else null
        // owner, surface, categoryId, filter, anchors and focusKey carry over; outside VOD_SERIES,
        // seriesId and episodeId are cleared.
        return copy(
            contentId = state.contentId,
            seriesId = if (state.domain == ContentDomain.VOD_SERIES) state.seriesId else null,
            seasonNumber = episode?.seasonNumber,
            episodeId = if (state.domain == ContentDomain.VOD_SERIES) state.contentId else null,
            displayTitle = state.title,
            subtitle = state.subtitle,
        )
    }
}
