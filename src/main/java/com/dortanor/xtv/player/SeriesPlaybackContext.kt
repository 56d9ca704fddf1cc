/*
 * Builds the series data the player uses. Seasons are merged by number and sorted, episodes are
 * ordered and deduplicated, and the play queue is then scoped around the selected episode. from
 * produces the cleaned seasons, find locates an episode with its season number, and forEpisode
 * derives the queue from the seasons.
 */
package com.dortanor.xtv.player

import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.network.SeriesSeasonDto

data class SeriesPlaybackContext(
    val seriesId: String,
    val title: String,
    val artwork: String?,
    val seasons: List<SeriesSeasonDto>,
    val queue: List<EpisodePlaybackEntry>,
) {
    fun find(id: String): SeriesPlaybackEpisode? = seasons.firstNotNullOfOrNull { season ->
        season.episodes.firstOrNull { it.id == id }?.let { SeriesPlaybackEpisode(season.seasonNumber, it) }
    }

    /** Escopa a fila às temporadas regulares; episódios especiais jamais encadeiam com a 1ª temporada. */
    fun forEpisode(id: String): SeriesPlaybackContext {
        // An unknown id keeps the seasons but leaves an empty queue.
        val selected = find(id) ?: return copy(queue = emptyList())
        val scopedSeasons = seasons.filter {
            // Selecting from season 2 queues every season numbered above 0; selecting from season
            // 0 queues only season 0.
            if (selected.seasonNumber > 0) it.seasonNumber > 0 else it.seasonNumber == selected.seasonNumber
        }
        // The queue holds every episode of the scoped seasons, not only those after the selected
        // one; a blank extension becomes "mp4".
        return copy(queue = scopedSeasons.flatMap { it.episodes }.map { EpisodePlaybackEntry(it.id, it.title, it.extension.ifBlank { "mp4" }) })
    }

    companion object {
        fun from(detail: SeriesDetailDto, selectedEpisodeId: String): SeriesPlaybackContext {
            val seen = mutableSetOf<String>()
            val seasons = detail.seasons.groupBy { it.seasonNumber }.toSortedMap().map { (seasonNumber, seasonGroup) ->
                val episodes = seasonGroup.flatMap { it.episodes }
                    .sortedBy { episode -> episode.episodeNumber.takeIf { it > 0 } ?: Int.MAX_VALUE }
                    .filter { episode -> episode.id.isNotBlank() && seen.add(episode.id) }
                SeriesSeasonDto(seasonNumber, episodes)
            }.filter { it.episodes.isNotEmpty() }
            val artwork = listOf(detail.backdrop, detail.poster, detail.cover)
                .firstOrNull { !it.isNullOrBlank() }
            return SeriesPlaybackContext(detail.id, detail.name, artwork, seasons, emptyList())
                .forEpisode(selectedEpisodeId)
        }
    }
}
