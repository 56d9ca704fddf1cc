/*
 * Loads movie titles for the Paging library, fetching 30 per request with optional category and
 * search filters. Keys are 1-based page numbers, and any failure except cancellation becomes a
 * load error.
 */
package com.dortanor.xtv.data.repository

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.ContentGatewayV2
import java.util.concurrent.CancellationException

class MoviesPagingSource(
    private val gateway: ContentGatewayV2,
    private val categoryId: String?,
    private val search: String?,
) : PagingSource<Int, Title>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Title> {
        return try {
            // The first load has no key, so paging starts at page 1.
            val pageNumber = params.key ?: 1
            val response = gateway.getMovies(
                pageNumber,
                30,
                categoryId,
                search,
            )
            // Repeated ids within one response keep only their first item; repeats across pages
            // stay.
            val data = response.items
                .distinctBy { it.id }
                .map { it.toTitle() }
            // On page 3 with more items, cursor "7" gives nextKey 7, while a blank cursor gives 4.
            LoadResult.Page(
                data = data,
                prevKey = if (pageNumber == 1) null else pageNumber - 1,
                // Prefer the server's numeric cursor; otherwise step to the next page.
                nextKey = if (response.hasMore) response.nextCursor?.toIntOrNull() ?: (pageNumber + 1) else null,
            )
        } catch (cancellation: CancellationException) {
            // Rethrown so that a cancelled load is never reported as a failure.
            throw cancellation
        } catch (exception: Exception) {
            LoadResult.Error(exception)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, Title>): Int? {
        val anchorPosition = state.anchorPosition ?: return null
        val anchorPage = state.closestPageToPosition(anchorPosition)
        // Refreshes at the anchor page: prevKey 2 gives 3, or nextKey 4 gives 3.
        return anchorPage?.prevKey?.plus(1) ?: state.closestPageToPosition(anchorPosition)?.nextKey?.minus(1)
    }
}
