/*
 * Shows a one-line heading in a row: the event-sheet title when standaloneAgendaEvent is set,
 * otherwise the EPG guide title.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import com.dortanor.xtv.data.network.LiveEventDto

/**
 * Only whether the event is null matters here; none of its contents are read.
 */
private class StandaloneAgendaTitle(
    private val standaloneAgendaEvent: LiveEventDto?,
) {
    @Composable
    fun RowScope.Label() {
        Text(
            if (standaloneAgendaEvent != null) {
                "Ficha del evento"
            } else {
                "Guía EPG"
            },
            maxLines = 1,
        )
    }
}
