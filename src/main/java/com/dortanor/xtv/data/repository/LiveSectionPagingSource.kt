/*
 * Pages one live section by page number. In canonical mode each page comes from the paged
 * canonical endpoint and every row is mapped to a ChannelEntity by [toChannel]; otherwise the
 * section's channel list is loaded as one page. Page 1 is the first page.
 */
package com.dortanor.xtv.data.repository

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.CanonicalLiveChannelDto
import com.dortanor.xtv.data.network.ContentGatewayV2
import java.util.concurrent.CancellationException

internal class LiveSectionPagingSource(
    private val gateway: ContentGatewayV2,
    private val sectionId: String,
    private val canonical: Boolean,
    private val toChannel: (CanonicalLiveChannelDto) -> ChannelEntity,
) : PagingSource<Int, ChannelEntity>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, ChannelEntity> = try {
        val page = params.key ?: 1
        if (canonical) {
            val response = gateway.getLiveCanonicalPaged(sectionId, page)
            LoadResult.Page(
                data = response.items.distinctBy { it.id }.map(toChannel),
                prevKey = if (page == 1) null else page - 1,
                nextKey = if (response.hasMore) page + 1 else null,
            )
        } else {
            LoadResult.Page(gateway.getLiveChannels(sectionId), prevKey = null, nextKey = null)
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        LoadResult.Error(error)
    }

    override fun getRefreshKey(state: PagingState<Int, ChannelEntity>): Int? {
        val anchor = state.anchorPosition ?: return null
        val page = state.closestPageToPosition(anchor) ?: return null
        return page.prevKey?.plus(1) ?: page.nextKey?.minus(1)
    }
}
