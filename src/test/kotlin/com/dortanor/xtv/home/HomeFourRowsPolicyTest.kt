/*
 * Checks how HomeFourRowsPolicy.project splits a catalog list and a resume list into the
 * continue-watching, featured movies, featured series and discover rows. Each test builds HomeItem
 * fixtures through item, passes them to project, and compares the keys or media ids of the rows it
 * returns.
 */
package com.dortanor.xtv.home

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.ui.home.HomeFourRowsPolicy
import com.dortanor.xtv.ui.home.HomeItem
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeFourRowsPolicyTest {
    /**
     * Builds a HomeItem; when progress is given it attaches a ProgressEntity keyed "kind::id" with
     * a duration of 1,000,000, so 500,000 means half watched and 990,000 means 99 percent.
     */
    private fun item(id: String, kind: String, title: String = "Título $id", rating: String = "", progress: Long? = null, seriesId: String? = null) =
        HomeItem(
            Title(id = id, kind = kind, title = title, rating = rating),
            progress = progress?.let { ProgressEntity("$kind::$id", it, 1_000_000L, 0L, kind, seriesId) },
            seriesId = seriesId,
        )

    @Test
    fun resumeRowTakesOnlyPartlyWatchedItemsAndHidesThemAndTheirSeriesFromTheCatalog() {
        val watched = item("m1", "movie", progress = 500_000L)
        // At 990,000 of 1,000,000 the movie counts as finished, so it is left out of continue
        // watching and stays in featured movies.
        val finished = item("m2", "movie", progress = 990_000L)
        // The episode's seriesId s1 takes series s1 out of the catalog rows, so only s2 remains in
        // featured series.
        val episode = item("e1", "episode", progress = 100_000L, seriesId = "s1")
        val rows = HomeFourRowsPolicy.project(
            catalogInput = listOf(item("m1", "movie"), item("m2", "movie"), item("s1", "series"), item("s2", "series")),
            resumeInput = listOf(watched, finished, episode),
        )
        assertEquals(listOf("movie::m1", "episode::e1"), rows.continueWatching.map { it.key })
        assertEquals(listOf("movie::m2"), rows.featuredMovies.map { it.key })
        assertEquals(listOf("series::s2"), rows.featuredSeries.map { it.key })
    }

    @Test
    fun featuredRowsKeepTheFiveBestTrustedTitlesAndTheRestInterleaveInDiscover() {
        // Each rating equals the index, so the five highest (7 down to 3) should lead featured
        // movies and m1 and m2 fall through to discover.
        val movies = (1..7).map { item("m$it", "movie", rating = "$it") }
        val series = (1..6).map { item("s$it", "series", rating = "$it") }
        // A symbol-only title, an HTML title and an empty id are expected to show in no row at
        // all.
        val junk = listOf(item("x1", "movie", title = "#12 ( )"), item("x2", "movie", title = "<b>Oferta</b>"), item("", "movie"))
        val rows = HomeFourRowsPolicy.project(movies + series + junk, emptyList())
        assertEquals(listOf("m7", "m6", "m5", "m4", "m3"), rows.featuredMovies.map { it.media.id })
        assertEquals(listOf("s6", "s5", "s4", "s3", "s2"), rows.featuredSeries.map { it.media.id })
        // The leftovers alternate movie, series, movie: m1, s1, m2.
        assertEquals(listOf("m1", "s1", "m2"), rows.discover.map { it.media.id })
    }
}
