/*
 * Pairs an episode DTO with the season number it was found under.
 */
package com.dortanor.xtv.player

import com.dortanor.xtv.data.network.EpisodeDto

data class SeriesPlaybackEpisode(val seasonNumber: Int, val episode: EpisodeDto)
