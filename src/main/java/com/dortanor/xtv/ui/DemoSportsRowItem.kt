/*
 * Renders a titled, horizontally scrolling row of sports channels from DemoCatalog, handing each
 * channel and the shared PlaybackCoordinator to ChannelItemContent.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvSectionTitle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import com.dortanor.xtv.player.PlaybackCoordinator

internal class DemoSportsRowItem(
    private val coordinator: PlaybackCoordinator
) {
    @Composable
    fun TvLazyListItemScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
        ) {
            XtvSectionTitle("Canales de Deportes")
            
            TvLazyRow(
                contentPadding = PaddingValues(start = 4.dp, top = 6.dp, end = 24.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // If this list is empty, the title still shows above an empty row.
                val sportsChannels = DemoCatalog.sportsChannels
                // No key is given, so items are tracked by their position in the list.
                items(sportsChannels.size) { index ->
                    with(ChannelItemContent(sportsChannels, coordinator)) { Content(index) }
                }
            }
        }
    }
}
