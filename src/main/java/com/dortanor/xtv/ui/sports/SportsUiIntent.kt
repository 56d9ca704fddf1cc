/*
 * Actions the sports screen can send: pick a filter (null picks none), tune a channel, play an
 * event, or reload.
 */
package com.dortanor.xtv.ui.sports

import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto

sealed interface SportsUiIntent {
    data class SelectSport(val filter: String?) : SportsUiIntent
    data class TuneChannel(val channel: SportsHomeChannelDto) : SportsUiIntent
    data class PlayEvent(val event: SportsEventDto) : SportsUiIntent
    data object Refresh : SportsUiIntent
}
