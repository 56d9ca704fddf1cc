/*
 * Wraps another event comparator and consults the tier only when that comparator returns zero.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.network.SportsEventDto

/** "G1" events sort before other tiers when the previous comparator ties. */
private class SportsEventTierTieBreaker(
    private val previous: Comparator<SportsEventDto>,
) : Comparator<SportsEventDto> {
    override fun compare(o1: SportsEventDto, o2: SportsEventDto): Int {
        val primary = previous.compare(o1, o2)
        if (primary != 0) return primary
        // Booleans order false before true, so the arguments are swapped: a G1 o1 against a non-G1
        // o2 gives compareValues(false, true) = -1.
        return compareValues(o2.editorialTier == "G1", o1.editorialTier == "G1")
    }
}
