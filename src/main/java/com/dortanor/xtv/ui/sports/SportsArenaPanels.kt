/*
 * The panels of the sports arena: the scoreboard of the featured event, the count of the other
 * games, the filter rail, the paged event browser and the preview panel of what is selected now.
 * They hold no state of their own; every action goes to the caller's callbacks.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.ui.components.XtvActionSize
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.XtvPill
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.theme.xtvTextPrimary

/**
 * One rounded shape shared by every panel, used for both clip and border so the border outline
 * follows the same corners that the content is cut to.
 */
private val panelShape = RoundedCornerShape(13.dp)

/**
 * The featured event as a scoreboard: competition, the two sides (or the title), start time and
 * state, with a button that goes live. Without an event it shows the selected channel.
 */
@Composable
internal fun LiveScoreboard(
    selectedChannel: SportsHomeChannelDto?,
    featuredEvent: SportsEventDto?,
    onGoLive: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background so the fill is rounded, and padding comes last so it sits
    // inside the border.
    Row(
        modifier = modifier
            .clip(panelShape)
            .background(panel)
            .border(1.dp, borderColor, panelShape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all the width the button leaves, so the button keeps its own size
        // at the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            if (featuredEvent != null) {
                // Without a competition name, the label of the event's sport is built from the key
                // "sport:" plus the sport value, e.g. "sport:" + "soccer" gives "sport:soccer".
                Text(
                    text = featuredEvent.competition ?: sportsFilterLabel("sport:" + featuredEvent.sport),
                    color = cyan,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank side is treated as missing, the same as null.
                val home = featuredEvent.home?.takeIf { it.isNotBlank() }
                val away = featuredEvent.away?.takeIf { it.isNotBlank() }
                // The match line needs both sides; with only one of them, or neither, the event
                // title is shown instead.
                Text(
                    text = if (home != null && away != null) "$home  vs  $away" else featuredEvent.title,
                    color = xtvTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the exact state string "LIVE" turns the time green; any other state, or a
                // null one, keeps the secondary colour.
                Text(
                    text = sportsTimeLabel(featuredEvent.startTime),
                    color = if (featuredEvent.state == "LIVE") liveGreen else secondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            } else {
                // With no featured event, a fixed heading is shown over the channel name, or over
                // a generic label when no channel is selected either.
                Text("XTV SPORTS", color = cyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                Text(
                    text = selectedChannel?.name ?: "Cobertura deportiva",
                    color = xtvTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The button is disabled only when there is neither a featured event nor a selected
        // channel to go live to.
        XtvButton(
            onClick = onGoLive,
            enabled = featuredEvent != null || selectedChannel != null,
            size = XtvActionSize.Compact,
        ) {
            // The live label uses the same exact "LIVE" comparison as the time colour above;
            // everything else reads "Ver".
            Text(if (featuredEvent?.state == "LIVE") "● En vivo" else "Ver")
        }
    }
}

/**
 * How many other games the agenda holds, with a button that opens them all.
 */
@Composable
internal fun SubduedOtherGames(
    itemCount: Int,
    onOpenAll: () -> Unit,
    modifier: Modifier = Modifier,
    leagueTeamsById: Map<String, Pair<String, String>> = emptyMap(),
    posterById: Map<String, String> = emptyMap(),
) {
    // SpaceBetween keeps the count at the top and pushes the button to the bottom edge, whatever
    // height the caller gives.
    Column(
        modifier = modifier
            .clip(panelShape)
            .background(panel.copy(alpha = 0.6f))
            .border(1.dp, borderColor, panelShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("OTROS ENCUENTROS", color = secondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Text("$itemCount en agenda", color = xtvTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        XtvButton(onClick = onOpenAll, size = XtvActionSize.Compact) { Text("Ver todos") }
    }
}

/**
 * The rail of active filters: "Todos" clears them (it reports a blank key), and every selected
 * sport, region, competition or date shows as a selected pill that clears itself when pressed.
 */
@Composable
internal fun FilterRail(
    selectedSports: List<String>,
    selectedRegions: List<String>,
    selectedCompetitions: List<String>,
    selectedDate: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pill order is sports, then regions, then competitions, then the date, which is added
    // only when it is non-null.
    val selected = selectedSports + selectedRegions + selectedCompetitions + listOfNotNull(selectedDate)
    Column(
        modifier = modifier
            .clip(panelShape)
            .background(panel)
            .border(1.dp, borderColor, panelShape)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text("FILTROS", color = cyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        XtvPill(label = "Todos", selected = selected.isEmpty(), onClick = { onSelect("") }, modifier = Modifier.fillMaxWidth())
        selected.forEach { key ->
            XtvPill(
                label = "${sportsFilterSymbol(key)} ${sportsFilterLabel(key)}",
                selected = true,
                onClick = { onSelect("") },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * One page of the agenda as rows, with previous and next buttons when there is more than one page.
 * Rows whose event fails enabledPredicate do not open. An empty agenda offers a refresh.
 */
@Composable
internal fun EventBrowser(
    events: List<SportsEventDto>,
    enabledPredicate: (SportsEventDto) -> Boolean,
    pageIndex: Int,
    pageCount: Int,
    onPrevPage: () -> Unit,
    onNextPage: () -> Unit,
    maxRows: Int,
    modifier: Modifier = Modifier,
    onSelected: (SportsEventDto) -> Unit,
    onRefresh: () -> Unit,
    leagueTeamsById: Map<String, Pair<String, String>> = emptyMap(),
    posterById: Map<String, String> = emptyMap(),
    bottomReserve: Dp = 0.dp,
) {
    // One rounded panel stacks the header, the rows or the empty state, the paging buttons and the
    // bottom spacer.
    Column(
        modifier = modifier
            .clip(panelShape)
            .background(panel)
            .border(1.dp, borderColor, panelShape)
            .padding(9.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The page index is zero-based and shown one-based: pageIndex 0 with pageCount 4 reads
        // "1/4". The header is also shown when the agenda is empty.
        Text(
            text = "AGENDA · ${pageIndex + 1}/$pageCount",
            color = cyan,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
        // An empty agenda shows only the message and the refresh button.
        if (events.isEmpty()) {
            Text("Sin encuentros en la agenda.", color = secondary, fontSize = 11.sp)
            XtvButton(onClick = onRefresh, size = XtvActionSize.Compact) { Text("Actualizar") }
            // Returning here skips the list, the paging buttons and the spacer.
            return@Column
        }
        // A page is a window of maxRows events: with 23 events, maxRows 6 and pageIndex 3, this
        // drops 18 and keeps 5. drop and take reject negative counts, so pageIndex and maxRows
        // must not be negative.
        val page = events.drop(pageIndex * maxRows).take(maxRows)
        // The list takes the height left after the header and buttons. The focus restorer is
        // applied to this list.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().safeFocusRestorer(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Lazy list keys must be unique, so two events with the same eventId on one page would
            // fail. A disabled row is still composed, and its click is ignored when the predicate
            // returns false.
            items(page, key = { it.eventId }) { event ->
                ArenaAgendaRow(event) { if (enabledPredicate(event)) onSelected(event) }
            }
        }
        // The paging row appears only when there are at least two pages.
        if (pageCount > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Previous is disabled on the first page, and next on the last page (pageIndex
                // equal to pageCount - 1).
                XtvButton(onClick = onPrevPage, enabled = pageIndex > 0, size = XtvActionSize.Compact) { Text("‹") }
                XtvButton(onClick = onNextPage, enabled = pageIndex < pageCount - 1, size = XtvActionSize.Compact) { Text("›") }
            }
        }
        // The reserved bottom space is capped at 24dp: a 40dp reserve gives 24dp, while a 10dp
        // reserve stays 10dp.
        Spacer(Modifier.height(bottomReserve.coerceAtMost(24.dp)))
    }
}

/**
 * What is selected now: the featured event's backdrop and title, or the selected channel, with a
 * button that opens it live (it holds focusRequester) and, when given, a button for the channel.
 */
@Composable
internal fun NowSelectedPreviewPanel(
    selectedChannel: SportsHomeChannelDto?,
    featuredEvent: SportsEventDto?,
    modifier: Modifier = Modifier,
    onOpenLive: () -> Unit,
    onOpenChannel: (() -> Unit)?,
    focusRequester: FocusRequester,
) {
    // The Box draws the backdrop under the text column, and the clip trims the backdrop to the
    // panel's corners.
    Box(modifier = modifier.clip(panelShape).border(1.dp, borderColor, panelShape)) {
        SportsContextBackdrop(featuredEvent, modifier = Modifier.fillMaxSize())
        // When hero artwork exists, the texts below use fixed light colours instead of the theme
        // colours.
        val hasArtwork = sportsHeroArtwork(featuredEvent) != null
        Column(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = "AHORA",
                color = if (hasArtwork) Color(0xFF75DCF2) else cyan,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            // The title comes from the featured event first, then from the selected channel, then
            // falls back to a prompt to pick one.
            Text(
                text = featuredEvent?.title ?: selectedChannel?.name ?: "Elige un encuentro",
                color = if (hasArtwork) Color.White else xtvTextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The caller's FocusRequester is attached to this button, so focus can be
                // requested only after the button has been composed.
                XtvButton(onClick = onOpenLive, modifier = Modifier.focusRequester(focusRequester)) {
                    Text("▶  Ver ahora")
                }
                // The channel button appears only when the callback and a selected channel are
                // both present; its label is held to 140dp and ellipsized.
                if (onOpenChannel != null && selectedChannel != null) {
                    XtvButton(onClick = onOpenChannel) {
                        Text(selectedChannel.name, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(140.dp))
                    }
                }
            }
        }
    }
}
