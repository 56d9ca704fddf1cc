/*
 * Renders a titled horizontal row of 280 by 140 dp cards, one for each entry in
 * DemoCatalog.sportsEvents, and each card opens its event through the PlaybackCoordinator when
 * clicked. Each card keeps its own focus flag, and every focus change goes to AdaptiveDepthEngine,
 * whose profile sets the card's z-order, layer transform and focused border. Content is an
 * extension on TvLazyListItemScope, so it runs as one item of an enclosing TV lazy list.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.ui.theme.AdaptiveDepthEngine
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvSurface

/**
 * Fila "Partidos en Directo" con tarjetas de evento deportivo.
 */
class SportsSectionItem(
    private val coordinator: PlaybackCoordinator,
) {
    @Composable
    fun TvLazyListItemScope.Content() {
        Column {
            DemoSectionTitle("Partidos en Directo")
            TvLazyRow(
                contentPadding = PaddingValues(start = 4.dp, top = 6.dp, end = 24.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // No key is given, so each card's remembered focus flag belongs to its position in
                // the list, not to the event itself.
                items(DemoCatalog.sportsEvents) { event ->
                    var isFocused by remember { mutableStateOf(false) }
                    // isFocused starts false and changes only through onFocusChanged, so a card
                    // first draws with the unfocused profile; reducedMotion is always false here.
                    val depthProfile = AdaptiveDepthEngine.resolveProfile(isFocused = isFocused, reducedMotion = false)
                    val cardModifier = Modifier
                        .width(280.dp)
                        .height(140.dp)
                        .zIndex(depthProfile.zIndex)
                        .graphicsLayer { depthProfile.applyTo(this) }
                        .onFocusChanged { isFocused = it.isFocused }

                    // focusedScale = 1f turns off the Card's built-in focus scaling and leaves
                    // focus depth to the profile; the click lambda is kept until coordinator or
                    // event changes.
                    Card(
                        onClick = remember(coordinator, event) {
                            { coordinator.openEvent(event.title, event.dayLabel, event.timeLabel) }
                        },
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
