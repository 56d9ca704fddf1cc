/*
 * Draws one channel's row in the full-screen programme guide: a channel cell on the left and, to
 * its right, a horizontally scrolling six-hour timeline of programme cells. The guide's lazy list
 * calls an instance with each item index, and the instance looks up the channel and asks for its
 * guide data. Programmes are grouped into lanes by layoutGuidePrograms, and each lane makes the
 * row taller. Both kinds of cell write the chosen channel and programme into shared MutableState
 * holders and then move focus to the info panel through infoFocus. When no programme falls inside
 * the window, a card shows the load or error state instead.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.focusable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.data.normalizedLive
import com.dortanor.xtv.ui.components.XtvContentActions
import com.dortanor.xtv.ui.components.XtvMenuAction
import com.dortanor.xtv.ui.settings.XtvProfilesViewModel
import com.dortanor.xtv.ui.theme.xtvSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type (LazyItemScope, Int) -> Unit, so one instance can serve
 * as item content for a lazy list. All state is passed in from outside: the guide data, the
 * favourite set, the window start and clock holders, and the shared scroll state.
 */
internal class FullEpgChannelRowContent(
    private val getChannel: (Int) -> ChannelEntity?,
    private val onEpgNeeded: (String) -> Unit,
    private val epgByChannel: Map<String, List<LiveEpgProgramDto>>,
    private val windowStart: MutableLongState,
    private val favoriteIds: Set<String>,
    private val protection: XtvProfilesViewModel,
    private val onTuneChannel: (ChannelEntity) -> Unit,
    private val onToggleFavorite: (ChannelEntity) -> Unit,
    private val menuScope: CoroutineScope,
    private val sharedTimelineScroll: ScrollState,
    private val highlightedChannel: MutableState<ChannelEntity?>,
    private val highlightedProgram: MutableState<LiveEpgProgramDto?>,
    private val infoFocus: FocusRequester,
    private val leftWidth: Dp,
    private val onFocusedChannel: (ChannelEntity) -> Unit,
    private val playingChannelId: String,
    private val timelineWidth: Dp,
    private val epgFailures: Set<String>,
    private val onEpgRetry: (String) -> Unit,
    private val nowMarker: Dp,
    private val now: MutableLongState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        it: LazyItemScope,
        index: Int,
    ) {
        // An index with no channel renders nothing, so the row takes no space in the list.
        getChannel(index)?.let { channel ->
            LaunchedEffect(channel.streamId) { onEpgNeeded(channel.streamId) }
            // A null value means no data has arrived for this channel yet; the message choice
            // below depends on this.
            val programs = epgByChannel[channel.streamId]
            // Reading longValue during composition ties every row to the window holder, so moving
            // the window recomposes all visible rows.
            val windowStart = this.windowStart.longValue
            // The guide window spans six hours.
            val windowEnd = windowStart + 21_600_000L
            // The lane layout is recomputed only when the programme list or the window start
            // changes, not on clock ticks or focus changes.
            val layout = remember(programs, windowStart) { layoutGuidePrograms(programs.orEmpty(), windowStart, windowStart + 21_600_000L) }
            // Each lane is 63 dp tall. For example, two overlapping programmes in two lanes give
            // 126 dp, and the row adds 2 dp to that.
            val rowHeight = (layout.laneCount * 63).dp
            Row(
                modifier = Modifier.fillMaxWidth().height(2.dp + rowHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val channelTitle =
                    Title(
                        id = channel.streamId,
                        kind = "live",
                        title = channel.name,
                        poster = channel.logoUrl.orEmpty(),
                    ).normalizedLive()
                // Decides whether the channel's list action shows as already added.
                val inMyList = channel.streamId in favoriteIds
                // Both PIN actions pass the same "LIVE"/"CHANNEL" kind pair and the stream id to
                // the profiles view model.
                val channelProtectionActions =
                    listOf(
                        XtvMenuAction("Proteger con PIN") { protection.openLock("LIVE", "CHANNEL", channel.streamId, channel.name) },
                        XtvMenuAction("Desbloquear con PIN") { protection.requestContentUnlock("LIVE", "CHANNEL", channel.streamId, channel.name) },
                    )
                // Here play tunes the channel. Opening highlights the channel and clears any
                // selected programme, so the info panel shows the channel itself.
                XtvContentActions(
                    title = channelTitle,
                    onPlay = { onTuneChannel(channel) },
                    isFavorite = inMyList,
                    onToggleFavorite = { onToggleFavorite(channel) },
                    extraActions = channelProtectionActions,
                    onOpen = {
                        highlightedChannel.value = channel
                        highlightedProgram.value = null
                        menuScope.launch { infoFocus.requestFocus() }
                    },
                    content = { actionModifier, _ ->
                        var focused by remember { mutableStateOf(false) }
                        FullEpgChannelCell(
                            channel = channel,
                            width = leftWidth,
                            height = rowHeight,
                            focused = focused,
                            current = channel.streamId == playingChannelId || highlightedChannel.value?.streamId == channel.streamId,
                            favorite = channel.streamId in favoriteIds,
                            modifier =
                                actionModifier.onFocusChanged {
                                        focused = it.isFocused
                                        // Only gaining focus is reported; losing focus does not
                                        // touch the caller's state.
                                        if (it.isFocused) {
                                            onFocusedChannel(channel)
                                        }
                                    }.focusable(),
                        )
                    },
                )
                // Fixed gap between the channel column and the timeline.
                Spacer(Modifier.width(8.dp))
                // Every row uses the same ScrollState, so scrolling one timeline scrolls all rows
                // together and the time columns stay aligned.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .horizontalScroll(sharedTimelineScroll),
                ) {
                    // The inner box is always timelineWidth wide, which is more than the outer
                    // weighted box can show. That extra width is what makes horizontal scrolling
                    // possible.
                    Box(
                        modifier =
                            Modifier
                                .width(timelineWidth)
                                .height(rowHeight)
                                .clip(RoundedCornerShape(7.dp))
                                .background(xtvSurface),
                    ) {
                        // Counts only the programmes actually drawn, so the empty-state card
                        // depends on visibility rather than on how many placements there are.
                        var cellsRendered = 0
                        layout.placements.forEach { placement ->
                            val program = placement.program
                            val start = placement.startMillis
                            val end = placement.endMillis
                            // Skips programmes that end by the window start, begin at or after the
                            // window end, or have no positive length.
                            if (end <= windowStart || start >= windowEnd || end <= start) return@forEach
                            cellsRendered++
                            val visibleStart = maxOf(start, windowStart) - windowStart
                            val visibleEnd = minOf(end, windowEnd) - windowStart
                            // Offsets become fractions of six hours (21,600,000 ms). A programme
                            // 90 to 150 minutes into the window gives 0.25 to about 0.4167. On a
                            // 1200 dp timeline, that means left 300 dp and width about 200 dp.
                            val leftFraction = visibleStart / 21_600_000L.toFloat()
                            val rightFraction = visibleEnd / 21_600_000L.toFloat()
                            val left = timelineWidth * leftFraction
                            val width = timelineWidth * (rightFraction - leftFraction)
                            // The clock is read for each programme, so every clock tick recomposes
                            // the cells.
                            val current = now.longValue
                            // The end time is excluded, so at an exact boundary only the programme
                            // that is starting is marked as current.
                            val isCurrentProgram = start <= current && current < end
                            // Shared by play and info. It stores both channel and programme so the
                            // info panel opens on this programme, then moves focus there. The
                            // trailing Unit makes the lambda's type () -> Unit.
                            val openProgramDetail = {
                                highlightedChannel.value = channel
                                highlightedProgram.value = program
                                menuScope.launch { infoFocus.requestFocus() }
                                Unit
                            }
                            // The programme reuses the channel logo.
                            val programTitle =
                                Title(
                                    id = program.id,
                                    kind = "program",
                                    title = program.title,
                                    poster = channel.logoUrl.orEmpty(),
                                )
                            // The list label is chosen from favoriteIds on every recomposition, so
                            // it follows the current favourite state.
                            val programProtectionActions =
                                listOf(
                                    XtvMenuAction(
                                        label = if (channel.streamId in favoriteIds) "Quitar canal de Mi lista" else "Guardar canal en Mi lista",
                                        run = { onToggleFavorite(channel) },
                                    ),
                                    XtvMenuAction("Proteger canal con PIN") { protection.openLock("LIVE", "CHANNEL", channel.streamId, channel.name) },
                                    XtvMenuAction("Desbloquear canal con PIN") { protection.requestContentUnlock("LIVE", "CHANNEL", channel.streamId, channel.name) },
                                )
                            // Opening shows the programme detail; the play action tunes the channel.
                            XtvContentActions(
                                title = programTitle,
                                onOpen = openProgramDetail,
                                onPlay = { onTuneChannel(channel) },
                                extraActions = programProtectionActions,
                                playLabel = "Sintonizar canal",
                                content = { actionModifier, _ ->
                                    var focused by remember { mutableStateOf(false) }
                                    FullEpgProgramCell(
                                        program = program,
                                        channel = channel,
                                        left = left,
                                        width = width,
                                        focused = focused,
                                        current = isCurrentProgram,
                                        onFocused = { onFocusedChannel(channel) },
                                        modifier = actionModifier.onFocusChanged { focused = it.isFocused }.focusable(),
                                    )
                                },
                            )
                        }
                        // Reached when nothing was drawn, whether the data is loading, empty or
                        // failed.
                        if (cellsRendered == 0) {
                            // A recorded failure takes priority over loading (no data yet), and
                            // loading takes priority over an empty result.
                            val helpCode = if (channel.streamId in epgFailures) "Error EPG · pulsa OK para reintentar" else if (programs == null) "Consultando programación…" else "Programación no disponible"
                            // The card retries the request on click in all three states, not only
                            // after an error.
                            Card(onClick = { onEpgRetry(channel.streamId) }, modifier = Modifier.fillMaxSize(), colors = CardDefaults.colors(containerColor = xtvSurface)) {
                                EpgInfoCell(helpCode)
                            }
                        }
                        // A fresh clock read decides whether the "now" line appears.
                        val nowValue = now.longValue
                        // The range includes windowStart and excludes windowEnd, so when the clock
                        // is outside the window no marker is drawn in any row. Its x position
                        // comes from the caller as nowMarker.
                        if (nowValue in windowStart until windowEnd) {
                            Box(
                                modifier =
                                    Modifier
                                        .offset(x = nowMarker)
                                        .width(2.dp)
                                        .height(63.dp)
                                        .background(GuideCyan.copy(alpha = 0.65f)),
                            )
                        }
                    }
                }
            }
        }
    }
}
