/*
 * Lists the actions the series screen can send: open or close a series, pick a season or category,
 * or play an episode.
 */
package com.dortanor.xtv.ui.series

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.EpisodeDto

sealed interface SeriesUiIntent {
    data class OpenSeries(val series: Title) : SeriesUiIntent
    data class SelectSeason(val seasonNumber: Int) : SeriesUiIntent
    data class PlayEpisode(val episode: EpisodeDto) : SeriesUiIntent
    data class SelectCategory(val categoryId: String?) : SeriesUiIntent
    data object CloseSeries : SeriesUiIntent
}
