/*
 * Builds a home row item from one progress entry. Movies come straight from getMovieDetail.
 * Episodes need their series info and the season holding mediaId, and then reuse the series title
 * with the episode fields overridden. A missing series id, a missing episode or any failure other
 * than cancellation returns null.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.data.repository.toTitle
import com.dortanor.xtv.ui.home.HomeItem
import java.util.concurrent.CancellationException

private suspend fun loadHistoryItem(
    model: MyXtvViewModel,
    type: String,
    entry: ProgressEntity,
    mediaId: String
): HomeItem? = try {
    if (type == "episode") {
        val seriesId = entry.seriesId ?: return null
        // Series info is stored in seriesCache after the first fetch, so other episodes of that
        // series skip the repository call.
        val details = model.seriesCache[seriesId] ?: model.contentRepository
            .getSeriesInfo(seriesId).also { model.seriesCache[seriesId] = it }
        val season = details.seasons.firstOrNull { season -> season.episodes.any { it.id == mediaId } }
            ?: return null
        // This cannot throw, because the season was chosen for holding this episode.
        val episode = season.episodes.first { it.id == mediaId }
        val parent = details.toTitle()
        HomeItem(
            parent.copy(
                id = mediaId,
                kind = "episode",
                title = episode.title,
                backdrop = episode.still ?: details.backdrop.orEmpty(),
                protocol = episode.extension
            ),
            entry,
            seriesId,
            season.seasonNumber,
            episode.episodeNumber
        )
    } else {
        model.contentRepository.getMovieDetail(mediaId)?.let { HomeItem(it, entry) }
    }
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (_: Exception) {
    null
}
