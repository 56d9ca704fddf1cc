/*
 * Maps a lazy-list index to the caller's content type for the channel at that index.
 */
package com.dortanor.xtv.ui.sports

import com.dortanor.xtv.data.network.SportsHomeChannelDto

private class ArenaChannelsContentType(
    private val contentType: (SportsHomeChannelDto) -> Any?,
    private val items: List<SportsHomeChannelDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
