/*
 * Orders sports events by ascending start time; compareValues puts null times first.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.network.SportsEventDto

private class SportsEventStartComparator : Comparator<SportsEventDto> {
    override fun compare(o1: SportsEventDto, o2: SportsEventDto): Int =
        compareValues(o1.startTime, o2.startTime)
}
