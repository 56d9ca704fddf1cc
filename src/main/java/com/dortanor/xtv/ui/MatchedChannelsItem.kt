/*
 * Builds a lazy-list item with a section title over a horizontal row of wide cards, one per
 * matched live channel; an empty list still shows the title above an empty row.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvWideCard
import com.dortanor.xtv.ui.components.XtvSectionTitle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.ExperimentalTvMaterial3Api
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.player.PlaybackCoordinator

@OptIn(ExperimentalTvMaterial3Api::class)
private fun matchedChannelsItem(coordinator: PlaybackCoordinator, matchedChannels: List<ChannelEntity>): @Composable TvLazyListItemScope.() -> Unit = {
	XtvSectionTitle("Canales coincidentes")
	TvLazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp),) {
		// The accent seed is the stream id's hash shifted right unsigned by one, so it is never
		// negative (hash -2 gives 2147483647); each card's click is a TuneChannelAction for
		// its channel.
		items(matchedChannels) { ch: ChannelEntity -> XtvWideCard(title = ch.name, subtitle = "Canal en vivo", gradientIndex = ch.streamId.hashCode() ushr 1, onClick = TuneChannelAction(coordinator, ch), badge = "LIVE") }
	}
}
