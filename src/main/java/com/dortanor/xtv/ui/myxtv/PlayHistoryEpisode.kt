/*
 * Resumes a history episode: fetches or reuses the cached series info, finds the season holding
 * the item's media id and asks the shared playback coordinator to start it at the saved progress.
 */
package com.dortanor.xtv.ui.myxtv

import android.app.Application
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.SeriesPlaybackContext
import com.dortanor.xtv.ui.home.HomeItem
import java.util.concurrent.CancellationException

private suspend fun MyXtvViewModel.playHistoryEpisode(item: HomeItem) {
    runCatching {
        // Items with no series id return without playing or showing a notice.
        val seriesId = item.seriesId ?: return@runCatching
        val series = seriesCache.getOrPut(seriesId) { contentRepository.getSeriesInfo(seriesId) }
        // first throws when no season holds the episode; that failure becomes the notice below.
        val season = series.seasons.first { season ->
            season.episodes.any { it.id == item.media.id }
        }
        val episode = season.episodes.first { it.id == item.media.id }
        PlaybackCoordinator.getInstance(getApplication<Application>()).requestEpisode(
            context = SeriesPlaybackContext.from(series, episode.id),
            episodeId = episode.id,
            origin = "MY_XTV",
            resumePositionMs = item.progress?.progressMs ?: 0L
        )
    }.onFailure { error ->
        // La cancelación y los errores graves se propagan; el resto se muestra como aviso.
        if (error is CancellationException || error !is Exception) throw error
        noticeState.value = "No se pudo reanudar el episodio. Intenta de nuevo."
    }
}
