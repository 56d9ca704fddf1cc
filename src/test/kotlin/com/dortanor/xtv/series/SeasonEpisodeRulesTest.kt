/*
 * Feeds one hand-built series detail into SeriesPlaybackContext.from and EpisodePlaylist and
 * checks that repeated season numbers merge, episodes are deduplicated and sorted, season 0 stays
 * out of the main queue and an empty season is dropped.
 */
package com.dortanor.xtv.series

import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.network.SeriesSeasonDto
import com.dortanor.xtv.player.EpisodePlaylist
import com.dortanor.xtv.player.SeriesPlaybackContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How a series' seasons and episodes become the player's episode queue. */
class SeasonEpisodeRulesTest {
    /**
     * An empty extension, which the queue turns into mp4.
     */
    private fun ep(id: String, n: Int) = EpisodeDto(id = id, episodeNumber = n, title = "Episodio $id", extension = "")

    /**
     * Seasons come unordered: season 1 twice with 1x2 in both, an episode numbered 0, a special
     * season 0 and an empty season 3.
     */
    private val detail = SeriesDetailDto(
        id = "s1", name = "Serie",
        seasons = listOf(
            SeriesSeasonDto(2, listOf(ep("2x2", 2), ep("2x1", 1))),
            SeriesSeasonDto(0, listOf(ep("esp", 1))),
            SeriesSeasonDto(1, listOf(ep("1x1", 1), ep("sin", 0), ep("1x2", 2))),
            SeriesSeasonDto(1, listOf(ep("1x2", 2), ep("1x3", 3))),
            SeriesSeasonDto(3, emptyList()),
        ),
    )

    @Test
    fun seasonsAreMergedAndOrderedAndTheQueueLeavesSpecialsApart() {
        val context = SeriesPlaybackContext.from(detail, "1x3")
        assertEquals(listOf(0, 1, 2), context.seasons.map { it.seasonNumber })
        // The episode numbered 0 sorts after the numbered ones, and 1x2 appears once.
        assertEquals(listOf("1x1", "1x2", "1x3", "sin"), context.seasons[1].episodes.map { it.id })
        assertEquals(listOf("1x1", "1x2", "1x3", "sin", "2x1", "2x2"), context.queue.map { it.id })
        assertEquals("mp4", context.queue.first().extension)

        // The episode after the last of season 1 is the first of season 2; specials play alone.
        assertEquals("2x1", EpisodePlaylist(context.queue, "sin").next()?.id)
        // The last episode of the queue has no next.
        assertNull(EpisodePlaylist(context.queue, "2x2").next())
        // Starting from a special gives a queue of the specials alone.
        assertEquals(listOf("esp"), SeriesPlaybackContext.from(detail, "esp").queue.map { it.id })
    }
}
