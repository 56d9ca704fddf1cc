/*
 * Feeds Paging with series from ContentGatewayV2, keyed by page number from 1 and filtered by an
 * optional category and search. Each load asks for 30 items, drops repeated ids within that page
 * and maps them to Title.
 */
package com.dortanor.xtv.data.repository

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.ContentGatewayV2
import java.util.concurrent.CancellationException

internal class SeriesPagingSource(
    private val gateway: ContentGatewayV2,
    private val categoryId: String?,
    private val search: String?
) : PagingSource<Int, Title>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Title> = try {
        val page = params.key ?: 1
        val result = gateway.getSeries(
            page = page,
            limit = 30,
            categoryId = categoryId,
            search = search
        )

        // Duplicates are removed only within one page, so the same id can still come back on a
        // later page.
        val uniqueSeries = result.items.distinctBy { it.id }
        val data = uniqueSeries.map { it.toTitle() }
        
        // The next key uses nextCursor when it parses as a number, else page + 1; for example,
        // page 3 with cursor "x" gives 4. When hasMore is false, the next key is null and paging
        // stops.
        LoadResult.Page(
            data = data,
            prevKey = if (page == 1) null else page - 1,
            nextKey = if (result.hasMore) result.nextCursor?.toIntOrNull() ?: (page + 1) else null
        )
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a load error.
        throw e
    } catch (e: Exception) {
        LoadResult.Error(e)
    }

    override fun getRefreshKey(state: PagingState<Int, Title>): Int? {
        val anchorPosition = state.anchorPosition ?: return null
        // The refresh key is the anchor page's own number, worked out from its neighbours. For
        // example, prevKey 2 gives 3, or nextKey 5 gives 4.
        val anchorPage = state.closestPageToPosition(anchorPosition)
        return anchorPage?.prevKey?.plus(1)
            ?: state.closestPageToPosition(anchorPosition)?.nextKey?.minus(1)
    }
}
