/*
 * Maps a lazy-list index to the caller's content type for the event at that index.
 */
package com.dortanor.xtv.ui.sports

import com.dortanor.xtv.data.network.SportsEventDto

private class ArenaEventsContentType(
    private val contentType: (SportsEventDto) -> Any?,
    private val items: List<SportsEventDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
