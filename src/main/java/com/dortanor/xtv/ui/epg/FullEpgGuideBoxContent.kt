/*
 * Draws the full programme guide: a fixed header holding the channel column label and a
 * horizontally scrolling strip of half-hour time labels, then a lazy list with one FullEpgGuideRow
 * per channel. All guide state is captured when the class is built, and invoke runs inside a
 * BoxWithConstraints, so every width comes from the space available. The same ScrollState drives
 * the header and every row, so scrolling the timeline anywhere moves all of them together. Because
 * now and windowStart are read during composition, updating either one recomposes the labels, the
 * now marker and the rows.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.settings.XtvProfilesViewModel
import com.dortanor.xtv.ui.theme.XtvSurfaceVariant
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * Callbacks, EPG maps, highlight states and focus targets are passed unchanged to each
 * FullEpgGuideRow. This class only computes the geometry that the header and the rows share.
 */
internal class FullEpgGuideBoxContent(
    private val compact: Boolean,
    private val now: MutableLongState,
    private val windowStart: MutableLongState,
    private val channelsState: LazyListState,
    private val channelsCount: Int,
    private val channelKey: (Int) -> String,
    private val getChannel: (Int) -> ChannelEntity?,
    private val onEpgNeeded: (String) -> Unit,
    private val epgByChannel: Map<String, List<LiveEpgProgramDto>>,
    private val favoriteIds: Set<String>,
    private val protection: XtvProfilesViewModel,
    private val onTuneChannel: (ChannelEntity) -> Unit,
    private val onToggleFavorite: (ChannelEntity) -> Unit,
    private val menuScope: CoroutineScope,
    private val onFocusedChannel: (ChannelEntity) -> Unit,
    private val playingChannelId: String,
    private val sharedTimelineScroll: androidx.compose.foundation.ScrollState,
    private val epgFailures: Set<String>,
    private val onEpgRetry: (String) -> Unit,
    private val highlightedChannel: MutableState<ChannelEntity?>,
    private val highlightedProgram: MutableState<LiveEpgProgramDto?>,
    private val infoFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The channel column takes 27% of the width in compact mode and 23% otherwise. For
        // example, a maxWidth of 960dp gives 259.2dp or 220.8dp.
        val leftWidth = scope.maxWidth * if (compact) 0.27f else 0.23f
        val timelineWidth = scope.maxWidth - leftWidth
        // 8dp is taken off the visible timeline before it is doubled below. With the non-compact
        // 960dp example, 739.2dp becomes 731.2dp.
        val timelineInnerWidth = timelineWidth - 8.dp
        // The content is twice the visible timeline, so about three of the six hours show at once
        // and the rest is reached by scrolling. In the example it is 1462.4dp wide.
        val contentWidth = timelineInnerWidth * 2f
        // The timeline covers six hours (21,600,000 ms) with a label every half hour
        val nowFraction = ((now.longValue - windowStart.longValue).toFloat() / 21_600_000L).coerceIn(0f, 1f)
        // Ninety minutes after windowStart the fraction is 5,400,000 / 21,600,000 = 0.25, so on
        // 1462.4dp of content the marker sits at 365.6dp. Clamping keeps the offset inside the
        // content.
        val nowOffset = contentWidth * nowFraction

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .background(XtvSurfaceVariant, RoundedCornerShape(7.dp)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("CANALES", modifier = Modifier.width(leftWidth).padding(start = 9.dp), color = GuideCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                // The weight gives the labels all the room after the channel label. Sharing
                // sharedTimelineScroll keeps them aligned with each row's timeline.
                Box(modifier = Modifier.weight(1f).horizontalScroll(sharedTimelineScroll)) {
                    Box(Modifier.width(contentWidth).height(36.dp)) {
                        // Thirteen labels mark both ends of the span, each 1/12 of contentWidth
                        // apart: index 0 sits at the left edge and index 12 at contentWidth. The
                        // index 1 label is drawn in cyan.
                        repeat(13) { index ->
                            Text(
                                guideTime(windowStart.longValue + index * 1_800_000L),
                                modifier = Modifier.offset(x = contentWidth * (index / 12f)).padding(top = 8.dp),
                                color = if (index == 1) GuideCyan else XtvTextSecondary,
                                fontSize = 10.sp,
                            )
                        }
                        // The marker is drawn only while now lies in [windowStart, windowStart + 6
                        // h). Outside that range the clamped offset would pin it to an edge, so it
                        // is hidden instead.
                        if (now.longValue in windowStart.longValue until (windowStart.longValue + 21_600_000L)) {
                            Box(Modifier.offset(x = nowOffset).width(2.dp).height(36.dp).background(GuideCyan))
                        }
                    }
                }
            }
            Spacer(Modifier.height(5.dp))
            // Weight 1f makes the list fill the height left under the header and spacer.
            LazyColumn(
                modifier = Modifier.weight(1f).safeFocusRestorer(),
                state = channelsState,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keying items by channelKey keeps each item's identity when the list changes.
                // getChannel is called only for rows being composed, and each row gets the widths
                // and nowOffset computed above so its programmes line up with the header.
                items(channelsCount, key = channelKey) { index ->
                    FullEpgGuideRow(
                            index = index,
                            channel = getChannel(index),
                            epgByChannel = epgByChannel,
                            favoriteIds = favoriteIds,
                            protection = protection,
                            onEpgNeeded = onEpgNeeded,
                            onTuneChannel = onTuneChannel,
                            onToggleFavorite = onToggleFavorite,
                            menuScope = menuScope,
                            onFocusedChannel = onFocusedChannel,
                            playingChannelId = playingChannelId,
                            sharedTimelineScroll = sharedTimelineScroll,
                            epgFailures = epgFailures,
                            onEpgRetry = onEpgRetry,
                            highlightedChannel = highlightedChannel,
                            highlightedProgram = highlightedProgram,
                            infoFocus = infoFocus,
                            windowStart = windowStart,
                            now = now,
                            contentWidth = contentWidth,
                            leftWidth = leftWidth,
                            nowOffset = nowOffset,
                    )
                }
            }
        }
    }
}
