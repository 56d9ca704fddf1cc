/*
 * Wraps another event comparator and breaks its ties by ascending event id; a nonzero result from
 * the wrapped comparator always wins.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.network.SportsEventDto

private class SportsEventThenById(
    private val previous: Comparator<SportsEventDto>,
) : Comparator<SportsEventDto> {
    override fun compare(o1: SportsEventDto, o2: SportsEventDto): Int {
        val primary = previous.compare(o1, o2)
        return if (primary != 0) primary else compareValues(o1.eventId, o2.eventId)
    }
}
