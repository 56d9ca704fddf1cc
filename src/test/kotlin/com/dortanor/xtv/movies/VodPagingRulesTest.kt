/*
 * Tests the cursor paging source behind the Películas grid and the way categories are grouped.
 * Every source reads a VodPageCache kept in memory with now as its clock, and takes its responses
 * from the pages queue, one lambda per load; a lambda can throw to stand for a failed request. The
 * cache is shared across all loads within a test, so a later load can fall back to a page stored
 * by an earlier one.
 */
package com.dortanor.xtv.movies

import androidx.paging.PagingSource
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.cache.VodPageCache
import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.data.network.MovieCatalogDto
import com.dortanor.xtv.data.network.PagedResponse
import com.dortanor.xtv.data.repository.VodCursorPagingSource
import com.dortanor.xtv.ui.movies.movieCategoryGroups
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** The paging and category rules behind the Películas grid. */
class VodPagingRulesTest {
    /**
     * The cache's clock; tests move it forward to age stored pages.
     */
    private var now = 0L
    private val cache = VodPageCache(VodPageCache.MemoryStore(), { now })
    private val prefix = VodPageCache.prefixOf("s", "movies", null, null)
    private val pages = ArrayDeque<() -> PagedResponse<MovieCatalogDto>>()
    /**
     * A new source is built on every access, but all of them share the same cache and queue.
     */
    private val source get() = VodCursorPagingSource(
        cache, prefix, PagedResponse.serializer(MovieCatalogDto.serializer()), MovieCatalogDto::id,
        { Title(id = it.id, title = it.name) }, { pages.removeFirst()() },
    )

    private fun movies(vararg ids: String) = ids.map { MovieCatalogDto(id = it, name = "Película $it") }
    /**
     * Every load is a Refresh whose key is the cursor, with a load size of 36 and placeholders
     * off.
     */
    private fun load(cursor: String?) = runBlocking { source.load(PagingSource.LoadParams.Refresh(cursor, 36, false)) }

    @Test
    fun pagesFollowTheCursorAndDropRepeatedTitles() {
        // m1 appears twice in the same page, and the repeat should be dropped.
        pages += { PagedResponse(movies("m1", "m2", "m1"), nextCursor = "c36", hasMore = true) }
        pages += { PagedResponse(movies("m3"), nextCursor = "c72", hasMore = false) }
        val first = load(null) as PagingSource.LoadResult.Page
        assertEquals(listOf("m1", "m2"), first.data.map { it.id })
        assertEquals("c36", first.nextKey)
        val second = load("c36") as PagingSource.LoadResult.Page
        assertEquals(listOf("m3"), second.data.map { it.id })
        // hasMore false gives a null next key even though the response still names cursor c72.
        assertEquals(null, second.nextKey)
    }

    @Test
    fun aFailedOrInvalidPageFallsBackToTheLastGoodOneAndAConflictInvalidatesTheListing() {
        pages += { PagedResponse(movies("m1"), nextCursor = "c36", hasMore = true) }
        load(null)
        // Ages the stored first page one millisecond past FRESH_MS, so the next loads go to the
        // network first.
        now += VodPageCache.FRESH_MS + 1

        // Offline, and a page announcing more without a cursor: both serve the stale cached page.
        pages += { throw IOException("down") }
        assertEquals(listOf("m1"), (load(null) as PagingSource.LoadResult.Page).data.map { it.id })
        // hasMore true with a blank cursor is an invalid page, so m9 is discarded and the cached
        // m1 is served.
        pages += { PagedResponse(movies("m9"), nextCursor = " ", hasMore = true) }
        assertEquals(listOf("m1"), (load(null) as PagingSource.LoadResult.Page).data.map { it.id })

        pages += { throw HttpException(Response.error<Any>(409, "{}".toResponseBody())) }
        // A 409 answer makes the load return Invalid instead of the cached page.
        assertTrue(load(null) is PagingSource.LoadResult.Invalid)
        pages += { throw IOException("down") }
        // After the conflict, a failed request returns Error instead of the stored m1 page.
        assertTrue(load(null) is PagingSource.LoadResult.Error)
    }

    @Test
    fun stubCategoriesSplitIntoCollectionsGenresAndOthers() {
        // The first list holds the regular categories and the second holds entries carrying the
        // "xtv-collection:" prefix.
        val groups = movieCategoryGroups(
            listOf(CategoryDto("all", "Todas"), CategoryDto("action", "Acción"), CategoryDto("comedy", "Comedia"),
                CategoryDto("family", "Familia"), CategoryDto("nf", "Netflix"), CategoryDto("est", "Estrenos"), CategoryDto("action", "Acción 2")),
            listOf(CategoryDto("xtv-collection:estrenos", "Estrenos"), CategoryDto("bad", "Sin prefijo")),
        )
        // The prefixed collection comes first, then "nf"; the unprefixed "bad" entry lands in no
        // group.
        assertEquals(listOf("xtv-collection:estrenos", "nf"), groups.platforms.map { it.id })
        // "all" and the second "action" entry appear in no group.
        assertEquals(listOf("action", "comedy"), groups.genres.map { it.id })
        // Entries that are neither platform nor genre, here "family" and "est", go to other.
        assertEquals(listOf("family", "est"), groups.other.map { it.id })
    }
}
