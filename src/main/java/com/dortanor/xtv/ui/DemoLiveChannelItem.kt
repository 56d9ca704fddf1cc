/*
 * Renders one card in the live channel list for the channel at a given index of the filtered list.
 * The card is styled from a depth profile that AdaptiveDepthEngine picks using two flags: whether
 * the channel is playing and whether its card has focus. Every card builds its click and focus
 * handlers from the same PlaybackCoordinator and the shared playingChannel and focusedChannel
 * states, so all cards write to the same two states.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.theme.XtvLiveRed
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import androidx.tv.material3.Text
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState
import com.dortanor.xtv.ui.theme.AdaptiveDepthEngine

/** Item content for the live channel list: one card per channel. */
private class DemoLiveChannelItem(
    private val filtered: List<ChannelEntity>,
    private val coordinator: PlaybackCoordinator,
    private val playbackState: State<PlayerUiState>,
    private val playingChannel: MutableState<ChannelEntity>,
    private val focusedChannel: MutableState<ChannelEntity?>,
) {
    @Composable
    operator fun invoke(scope: TvLazyListItemScope, index: Int) {
        // index must lie within filtered, or the lookup throws IndexOutOfBoundsException.
        val channel = filtered[index]
        // Falls back to the locally selected channel while the player reports no channel id.
        val isPlaying =
            (playbackState.value.playingChannelId
                ?: playingChannel.value.streamId) == channel.streamId
        // The flag is kept per card across recompositions and is handed to the focus-change
        // handler below.
        val isFocused = remember { mutableStateOf(false) }
        val zProfile = AdaptiveDepthEngine.resolveProfile(
            focused = isFocused.value,
            playing = isPlaying,
        )
        val epg = DemoCatalog.channelEpg[channel.streamId]

        // The focused scale is pinned at 1 and the focused container colour matches the normal
        // one, so the card's focused look comes from the depth profile instead of Card's own
        // defaults.
        Card(
            onClick = ChannelPlayAction(
                channel = channel,
                coordinator = coordinator,
                playingChannel = playingChannel,
            ),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(76.dp)
                    .zIndex(zProfile.zIndex)
                    .graphicsLayer {
                        scaleX = zProfile.scale.value
                        scaleY = zProfile.scale.value
                    }
                    .onFocusChanged { state ->
                        isFocused.value = state.isFocused
                        if (state.isFocused) {
                            focusedChannel.value = channel
                            coordinator.setFocusedChannel(channel.streamId)
                        }
                    },
            border = CardDefaults.border(focusedBorder = zProfile.border),
            colors =
                CardDefaults.colors(
                    containerColor = zProfile.containerColor,
                    focusedContainerColor = zProfile.containerColor,
                ),
            scale = CardDefaults.scale(focusedScale = 1f),
        ) {
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(channel.name, color = XtvTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    epg?.let {
                        Text("${it.timeSlot}  ·  ${it.title}", color = XtvTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                if (isPlaying) Text("EN VIVO", color = XtvLiveRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
