/*
 * Orders events by editorial score tier, highest first, because the comparison takes b before a.
 */
package com.dortanor.xtv.ui.sports

import com.dortanor.xtv.data.network.SportsEventDto

internal class EditorialScoreTierComparator : Comparator<SportsEventDto> {
    override fun compare(
        a: SportsEventDto,
        b: SportsEventDto,
    ): Int = compareValues(b.editorialScoreTier(), a.editorialScoreTier())
}
