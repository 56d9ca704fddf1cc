/*
 * Picks the one-line label for the agenda tune button from the standalone agenda event, the
 * focused channel and the playing channel id. The when branches are tried in order, so the first
 * match wins.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import com.dortanor.xtv.data.eventHasAssignedChannel
import com.dortanor.xtv.data.eventTuneChannelId
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEventDto

/** Etiqueta del botón de sintonía según el evento de agenda y el canal enfocado. */
@Composable
internal fun EpgStandaloneAgendaButtonLabel(
    standaloneAgendaEvent: LiveEventDto?,
    focusedChannel: ChannelEntity?,
    standaloneAgendaNow: Long,
    playingChannelId: String?
) {
    Text(
        when {
            // Only focused channels whose streamId starts with r02_evt_ reach the two waiting
            // labels. The missing-channel label comes before the tune-time check.
            standaloneAgendaEvent != null &&
                focusedChannel?.streamId?.startsWith("r02_evt_") == true &&
                !eventHasAssignedChannel(standaloneAgendaEvent) -> "Canal por confirmar"

            standaloneAgendaEvent != null &&
                focusedChannel?.streamId?.startsWith("r02_evt_") == true &&
                eventTuneChannelId(standaloneAgendaEvent, standaloneAgendaNow) == null -> "Disponible 15 min antes"

            // If any source of the event is the playing channel, the label is Pantalla completa,
            // even when the focused channel is different.
            standaloneAgendaEvent?.sources?.any { it.streamId == playingChannelId } == true -> "Pantalla completa"
            // If the focused channel is null and nothing is playing, both sides are null, so the
            // label falls to Pantalla completa.
            focusedChannel?.streamId != playingChannelId -> "Sintonizar"
            else -> "Pantalla completa"
        },
        maxLines = 1
    )
}
