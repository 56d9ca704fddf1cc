/*
 * Snapshot the sports screen renders; it starts in loading with no data, so the first frame shows
 * progress before any result arrives.
 */
package com.dortanor.xtv.ui.sports

import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.data.network.SportsHomeResponseDto

data class SportsUiState(
    val channels: List<SportsHomeChannelDto> = emptyList(),
    val filters: List<String> = emptyList(),
    val selectedSport: String? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val sportsHome: SportsHomeResponseDto? = null
)
