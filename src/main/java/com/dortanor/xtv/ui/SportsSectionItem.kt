/*
 * Renders a titled horizontal row of 280 by 140 dp cards, one for each entry in
 * DemoCatalog.sportsEvents, and each card tunes its event's channel through the PlaybackCoordinator
 * when clicked. Each card keeps its own focus flag, and every focus change goes to AdaptiveDepthEngine,
 * whose profile sets the card's z-order, layer transform and focused border. Content is an
 * extension on TvLazyListItemScope, so it runs as one item of an enclosing TV lazy list.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvSectionTitle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.ui.theme.AdaptiveDepthEngine
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary

/**
 * Fila "Partidos en Directo" con tarjetas de evento deportivo.
 */
class SportsSectionItem(
    private val coordinator: PlaybackCoordinator,
) {
    @Composable
    fun TvLazyListItemScope.Content() {
        Column {
            XtvSectionTitle("Partidos en Directo")
            TvLazyRow(
                contentPadding = PaddingValues(start = 4.dp, top = 6.dp, end = 24.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // No key is given, so each card's remembered focus flag belongs to its position in
                // the list, not to the event itself.
                items(DemoCatalog.sportsEvents) { event ->
                    var isFocused by remember { mutableStateOf(false) }
                    // isFocused starts false and changes only through onFocusChanged, so a card
                    // first draws with the unfocused profile; an event card is never marked playing.
                    val depthProfile = AdaptiveDepthEngine.resolveProfile(focused = isFocused, playing = false)
                    val cardModifier = Modifier
                        .width(280.dp)
                        .height(140.dp)
                        .zIndex(depthProfile.zIndex)
                        .graphicsLayer { DepthScale(depthProfile)(this) }
                        .onFocusChanged { isFocused = it.isFocused }

                    // focusedScale = 1f turns off the Card's built-in focus scaling and leaves
                    // focus depth to the profile; the click lambda is kept until coordinator or
                    // event changes.
                    Card(
                        onClick = remember(coordinator, event) { TuneEventAction(coordinator, event) },
                        modifier = cardModifier,
                        colors = CardDefaults.colors(
                            containerColor = xtvSurface,
                            focusedContainerColor = xtvFocusBackground,
                        ),
                        scale = CardDefaults.scale(focusedScale = 1f),
                        border = CardDefaults.border(focusedBorder = depthProfile.border)
                    ) {
                        EventCardContent(event = event)
                    }
                }
            }
        }
    }
}

/** Card body of one event: league, match, score with its status, and the channel. */
@Composable
private fun EventCardContent(event: DemoSportsEvent) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(text = event.league, color = xtvTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            text = event.title,
            color = xtvTextPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text = event.score, color = xtvTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(text = event.status, color = xtvPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(text = event.channel, color = xtvTextSecondary, fontSize = 12.sp, maxLines = 1)
    }
}
