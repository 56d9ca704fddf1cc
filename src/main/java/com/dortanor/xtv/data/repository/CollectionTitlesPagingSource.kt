/*
 * Loads a movie or series collection's titles from the gateway for Paging, 30 items per request,
 * with 1-based page numbers as keys. Each load drops items with duplicate ids, converts them to
 * titles and applies an optional case-insensitive search. Pages the filter leaves empty are
 * skipped in the load's direction, so one load can make several requests.
 */
package com.dortanor.xtv.data.repository

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.ContentGatewayV2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class CollectionTitlesPagingSource(
    private val gateway: ContentGatewayV2,
    private val collectionId: String,
    private val isSeries: Boolean,
    private val search: String? = null
) : PagingSource<Int, Title>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Title> {
        try {
            val startPage = params.key ?: 1
            var page = startPage
            val isPrepend = params is LoadParams.Prepend
            val normalizedSearch = search.orEmpty().trim()
            // Keep moving through pages until one has titles left after the search filter.
            while (true) {
                // Checked on every pass so that a long run of skipped pages stops once the load is
                // cancelled.
                currentCoroutineContext().ensureActive()
                val response = if (isSeries) {
                    gateway.getSeriesCollectionTitles(collectionId, page, 30)
                } else {
                    gateway.getMovieCollectionTitles(collectionId, page, 30)
                }
                val deduplicated = response.items.distinctBy { it.id }
                val repeatable = deduplicated
                    .map { it.toTitle() }
                    .filter {
                        normalizedSearch.isEmpty() ||
                            it.title.contains(normalizedSearch, ignoreCase = true)
                    }
                // Prepends may keep stepping back until page 1, while appends go on as long as the
                // server reports more pages.
                val hasFallbackPage = if (isPrepend) page > 1 else response.pagination.hasMore
                if (repeatable.isNotEmpty() || !hasFallbackPage) {
                    // A page is returned once it has titles or there is nowhere left to skip. For
                    // example, an append from key 3 that skips to page 5 gets prevKey 4.
                    return LoadResult.Page(
                        data = repeatable,
                        prevKey = if (page > 1 && (isPrepend || startPage != 1)) page - 1 else null,
                        nextKey = if (response.pagination.hasMore) page + 1 else null
                    )
                }
                page += if (isPrepend) -1 else 1
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation propagates instead of becoming a LoadResult.Error.
            throw error
        } catch (error: Exception) {
            return LoadResult.Error(error)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, Title>): Int? {
        val anchorPosition = state.anchorPosition ?: return null
        // Uses the page nearest the anchor: its prevKey plus one, or else its nextKey minus one.
        return state.closestPageToPosition(anchorPosition)?.prevKey?.plus(1)
            ?: state.closestPageToPosition(anchorPosition)?.nextKey?.minus(1)
    }
}
