/*
 * Lists the actions the MyXtv screen can raise. PlayEpisode carries the series detail together
 * with the episode, and CloseSeries needs no data.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.SeriesDetailDto

interface MyXtvUiIntent {
    data class PlayFavorite(val title: Title) : MyXtvUiIntent
    data class RemoveFavorite(val title: Title) : MyXtvUiIntent
    data class OpenSeries(val title: Title) : MyXtvUiIntent
    data class PlayEpisode(val detail: SeriesDetailDto, val episode: EpisodeDto) : MyXtvUiIntent
    data object CloseSeries : MyXtvUiIntent
}
