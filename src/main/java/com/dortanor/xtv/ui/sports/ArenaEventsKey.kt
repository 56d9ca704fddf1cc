/*
 * Maps a lazy-list index to the caller's key for the event at that index.
 */
package com.dortanor.xtv.ui.sports

import com.dortanor.xtv.data.network.SportsEventDto

private class ArenaEventsKey(
    private val key: (SportsEventDto) -> Any,
    private val items: List<SportsEventDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
