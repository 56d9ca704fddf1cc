/*
 * Maps a lazy-list index to the caller's key for the channel at that index.
 */
package com.dortanor.xtv.ui.sports

import com.dortanor.xtv.data.network.SportsHomeChannelDto

private class ArenaChannelsKey(
    private val key: (SportsHomeChannelDto) -> Any,
    private val items: List<SportsHomeChannelDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
