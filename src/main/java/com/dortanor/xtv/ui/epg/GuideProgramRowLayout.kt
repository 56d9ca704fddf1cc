/*
 * Holds a row's program placements together with its lane count.
 */
package com.dortanor.xtv.ui.epg

data class GuideProgramRowLayout(
    val placements: List<GuideProgramPlacement>,
    val laneCount: Int,
)
