/*
 * Loads live channels by server cursor for one category and an optional search. Each load fetches
 * a page, checks its schema, filters rows, passes the page to accept and returns the rows' focus
 * channels with the next cursor. In search mode, pages without matches are skipped within one
 * load. A repeated cursor fails, while a changed snapshot or a stale session invalidates the
 * source.
 */
package com.dortanor.xtv.data.repository

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.dortanor.xtv.data.focusChannel
import com.dortanor.xtv.data.isPublishedEventsShelfRow
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveExperiencePageDto
import com.dortanor.xtv.data.network.LiveExperienceRowDto
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield
import retrofit2.HttpException

internal class LiveChannelPagingSource(
    private val categoryId: String?,
    search: String?,
    private val fetch: suspend (String?) -> LiveExperiencePageDto,
    private val accept: (LiveExperiencePageDto, List<LiveExperienceRowDto>) -> Unit,
    private val sessionStillCurrent: () -> Boolean = { true },
) : PagingSource<String, ChannelEntity>() {
    // A blank or whitespace-only search normalizes to empty, which turns search filtering off,
    // while "  Café " becomes "cafe".
    private val query = normalizeLiveChannelSearch(search.orEmpty())
    // Cursors behind pages returned by earlier loads, where null stands for the first page.
    private val consumed = mutableSetOf<String?>()
    private var snapshot: Pair<String, String>? = null

    // Null makes every refresh restart from the first page.
    override fun getRefreshKey(state: PagingState<String, ChannelEntity>): String? = null

    override suspend fun load(params: LoadParams<String>): LoadResult<String, ChannelEntity> {
        try {
            var key = params.key
            val encountered = mutableSetOf<String?>()
            coroutineContext.ensureActive()
            if (query.isNotEmpty()) {
                if (!sessionStillCurrent()) return LoadResult.Invalid()
                // A repeated cursor throws, and the catch below turns that into LoadResult.Error.
                check(key !in consumed && encountered.add(key)) { "Repeated XCE Live search cursor" }
            }
            var page = fetch(key)
            while (true) {
                coroutineContext.ensureActive()
                check(page.schemaVersion == "xce-live-experience/1")
                if (query.isNotEmpty()) {
                    if (!sessionStillCurrent()) return LoadResult.Invalid()
                    val current = page.scopeVersion to page.snapshotId
                    snapshot.let { if (it != null && it != current) return LoadResult.Invalid() }
                    snapshot = current
                    val next = page.nextCursor
                    check(next == null || (next !in encountered && next !in consumed)) { "Repeated XCE Live search cursor" }
                }
                // Search keeps rows whose normalized focus channel name contains the query, so
                // "Café Uno" becomes "cafe uno" and matches "e un".
                val rows = page.items
                    .let { if (categoryId == "XTV_EVENTS") it.filter { row -> row.isPublishedEventsShelfRow(System.currentTimeMillis()) } else it }
                    .let { if (query.isEmpty()) it else it.filter { row -> row.focusChannel()?.name?.let { name -> normalizeLiveChannelSearch(name) }?.contains(query) == true } }
                // Without a search, accept gets all items, even events the filter dropped.
                accept(page, if (query.isEmpty()) page.items else rows)
                val channels = rows.mapNotNull { it.focusChannel() }
                // Search pages with no match are skipped by fetching the next cursor here, and
                // yield lets cancellation land between fetches.
                if (query.isNotEmpty() && channels.isEmpty() && page.nextCursor != null) {
                    key = page.nextCursor
                    yield()
                    coroutineContext.ensureActive()
                    if (query.isNotEmpty()) {
                        if (!sessionStillCurrent()) return LoadResult.Invalid()
                        check(key !in consumed && encountered.add(key)) { "Repeated XCE Live search cursor" }
                    }
                    page = fetch(key)
                } else {
                    // Cursors become consumed only once a page is returned.
                    if (query.isNotEmpty()) consumed.addAll(encountered)
                    return LoadResult.Page(channels, null, page.nextCursor)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpException) {
            // HTTP 409 invalidates the source so paging restarts, and other codes become errors.
            return if (error.code() == 409) LoadResult.Invalid() else LoadResult.Error(error)
        } catch (error: Exception) {
            return LoadResult.Error(error)
        }
    }
}
