/*
 * Two private composables for a sports screen: a width-bounded filter pill, and a focusable card
 * row that summarises one event as its start time, sport symbol, title, competition and live
 * status. Neither holds state; each click goes straight to the lambda the caller passes in.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.ui.components.XtvPill
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextPrimary

/**
 * Wraps XtvPill so the pill never shrinks below 112dp, while the caller's width caps how wide it
 * can grow.
 */
@Composable
private fun ArenaFilter(label: String, subtitle: String, selected: Boolean, width: Dp, onClick: () -> Unit) {
    XtvPill(
        text = label,
        selected = selected,
        onClick = onClick,
        modifier = Modifier.widthIn(min = 112.dp, max = width)
    )
}

@Composable
private fun ArenaAgendaRow(event: SportsEventDto, onClick: () -> Unit) {
    // The whole card is the click target; when focused it switches to xtvFocusBackground and draws
    // a 2dp Cyan border with 8dp rounded corners.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp),
        colors = CardDefaults.colors(
            containerColor = xtvSurface,
            focusedContainerColor = xtvFocusBackground
        ),
        border = CardDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.dp, Cyan),
                shape = RoundedCornerShape(8.dp)
            )
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = sportsTimeLabel(event.startTime),
                color = Cyan,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(min = 82.dp, max = 119.dp)
            )
            // Builds a key by prefixing the sport, so sport "football" is passed as
            // "sport:football".
            Text(text = sportsFilterSymbol("sport:${event.sport}"), color = Cyan, fontSize = 16.sp)
            // weight(1f) hands this column all the width the other children leave over.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = event.title,
                    color = xtvTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                Text(
                    text = event.competition ?: event.sport,
                    color = Secondary,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
            // Only the exact string "LIVE" counts, so "live" or any other state shows the neutral
            // "Ver evento" label in Secondary.
            val isLive = event.state == "LIVE"
            Text(
                text = if (isLive) "● EN VIVO" else "Ver evento",
                color = if (isLive) LiveGreen else Secondary,
                fontSize = 10.sp
            )
            Text(text = "›", color = Cyan, fontSize = 24.sp)
        }
    }
}
