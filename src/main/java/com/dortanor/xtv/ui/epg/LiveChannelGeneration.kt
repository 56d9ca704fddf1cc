/*
 * Ties one search string to the paged channel data loaded for it.
 */
package com.dortanor.xtv.ui.epg

import androidx.paging.PagingData
import com.dortanor.xtv.data.local.ChannelEntity

internal data class LiveChannelGeneration(
    val search: String,
    val channels: PagingData<ChannelEntity>,
)
