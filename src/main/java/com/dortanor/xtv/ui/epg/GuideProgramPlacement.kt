/*
 * Holds one program with its start and end in milliseconds and a lane number.
 */
package com.dortanor.xtv.ui.epg

import com.dortanor.xtv.data.network.LiveEpgProgramDto

data class GuideProgramPlacement(
    val program: LiveEpgProgramDto,
    val startMillis: Long,
    val endMillis: Long,
    val lane: Int,
)
