/*
 * Draws the body of the sports page as a composable object that runs inside a BoxWithConstraints
 * scope. It uses the box's height to size the hero and passes the box's width down to chips and
 * cards. All data and callbacks come in through the constructor. The only state it writes is the
 * shared holders for the event details, the agenda page and the highlighted channel. Sections run
 * top to bottom: header, hero, featured events, filter rows, paged agenda, channels, an
 * empty-state card and a footer hint. Each section except the footer is gated on whether its list
 * is empty.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.theme.XtvTextPrimary

/**
 * Implements a composable function type whose receiver is BoxWithConstraintsScope, so an instance
 * can be passed wherever such a content lambda is expected, and the receiver arrives as the
 * boxScope parameter of invoke.
 */
internal class SportsArenaScreenContent(
    private val pageScroll: ScrollState,
    private val featuredEvent: SportsEventDto?,
    private val featuredChannel: SportsHomeChannelDto?,
    private val firstFocus: FocusRequester,
    private val onEvent: (SportsEventDto) -> Unit,
    private val onChannel: (SportsHomeChannelDto) -> Unit,
    private val onRefresh: () -> Unit,
    private val visibleEvents: List<SportsEventDto>,
    private val filters: List<String>,
    private val disciplineFilters: List<String>,
    private val coverageFilters: List<String>,
    private val leagueFilters: List<String>,
    private val dayFilters: List<String>,
    private val selectedFilter: String?,
    private val onFilter: (String?) -> Unit,
    private val safePage: Int,
    private val pageCount: Int,
    private val channels: List<SportsHomeChannelDto>,
    private val openEvent: (SportsEventDto) -> Unit,
    private val eventDetails: MutableState<SportsEventDto?>,
    private val agendaPage: MutableIntState,
    private val pageSize: Int,
    private val highlightedChannel: MutableState<SportsHomeChannelDto?>
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The hero takes 43% of the available height, clamped to 225–390 dp: 600 dp gives 258 dp,
        // 1000 dp gives 430 dp which clamps to 390 dp, and 400 dp gives 172 dp which is raised to
        // 225 dp.
        val heroHeight = (boxScope.maxHeight * 0.43f).coerceIn(225.dp, 390.dp)
        // Read once from the constraints and handed to every chip, card and channel list so they
        // size against the same width.
        val maxWidth = boxScope.maxWidth
        // Scrolling uses the caller's pageScroll, so the scroll position lives outside this
        // object; the padding comes after verticalScroll, so it is applied inside the scrolled
        // content rather than around the viewport.
        val modifier = Modifier
            .fillMaxSize()
            .verticalScroll(pageScroll)
            .padding(horizontal = 28.dp, vertical = 16.dp)
        // Playable events start directly, other events open their details, otherwise the featured channel is tuned.
        val onHeroPlay: () -> Unit = {
            if (featuredEvent != null && sportsEventAction(featuredEvent) == SportsEventAction.PLAY) {
                onEvent(featuredEvent)
            } else if (featuredEvent != null) {
                openEvent(featuredEvent)
            } else if (featuredChannel != null) {
                onChannel(featuredChannel)
            }
        }
        // The hero's second action has two meanings: with a featured event it stores that event in
        // eventDetails to open its details, and only when there is no event does it call
        // onRefresh.
        val onHeroRefresh: () -> Unit = {
            if (featuredEvent != null) {
                eventDetails.value = featuredEvent
            } else {
                onRefresh()
            }
        }
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "XTV   /   DEPORTES",
                        color = cyan,
                        fontSize = 10.sp,
                        letterSpacing = 1.7.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Sports Arena",
                        color = XtvTextPrimary,
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The status line matches the state string "LIVE" exactly. With three live events
                // it reads "3 eventos en vivo"; with events but none live it reads "Próximos
                // encuentros"; with no events it falls back to "Cobertura deportiva".
                Text(
                    text = if (visibleEvents.any { it.state == "LIVE" }) {
                        "${visibleEvents.count { it.state == "LIVE" }} eventos en vivo"
                    } else if (visibleEvents.isNotEmpty()) {
                        "Próximos encuentros"
                    } else {
                        "Cobertura deportiva"
                    },
                    color = secondary,
                    fontSize = 12.sp
                )
            }
            // The hero receives firstFocus together with the two actions built above; neither
            // action is wired anywhere else on the page.
            ArenaHero(
                featuredEvent,
                featuredChannel,
                heroHeight,
                firstFocus,
                onHeroPlay,
                onHeroRefresh
            )
            if (visibleEvents.isNotEmpty()) {
                ArenaHeading("ENCUENTROS DESTACADOS", "Agenda deportiva · horarios CDMX")
                LazyRow(
                    modifier = Modifier.fillMaxWidth().safeFocusRestorer(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 5.dp)
                ) {
                    // Sorting descending on a Boolean puts live events first, and the stable sort
                    // keeps the original order inside each group: [A upcoming, B live, C upcoming]
                    // becomes [B, A, C], and only the first ten are kept.
                    val featured = visibleEvents.sortedByDescending { it.state == "LIVE" }.take(10)
                    // Items are keyed by eventId, so event ids must be distinct within this list
                    // because LazyRow requires unique keys.
                    items(featured.size, key = { featured[it].eventId }) { index ->
                        ArenaEventsItem(featured, maxWidth.value, openEvent)(this, index)
                    }
                }
            }
            // The combined filters list is never drawn; it only gates whether any of the four
            // category rows appear.
            if (visibleEvents.isNotEmpty() && filters.isNotEmpty()) {
                // The four categories render in this fixed order, and a category with no options
                // gets neither heading nor row.
                listOf(
                    "DISCIPLINA DEPORTIVA" to disciplineFilters,
                    "COBERTURA" to coverageFilters,
                    "COMPETICIONES" to leagueFilters,
                    "AGENDA 72 HORAS" to dayFilters
                ).forEach { (title, options) ->
                    if (options.isNotEmpty()) {
                        ArenaHeading(title, "Datos oficiales de la agenda XTV")
                        LazyRow(
                            modifier = Modifier.fillMaxWidth().safeFocusRestorer(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            contentPadding = PaddingValues(bottom = 4.dp)
                        ) {
                            // Only the discipline row gets a leading "all" chip, which calls
                            // onFilter(null) to clear the selection; its fixed key must not equal
                            // any option string in that row.
                            if (title == "DISCIPLINA DEPORTIVA") {
                                item(key = "sports-all") {
                                    ArenaFilterItem(selectedFilter, maxWidth.value, onFilter)(this)
                                }
                            }
                            // Each option is keyed by its own text, so an option list must not
                            // contain the same string twice.
                            items(options.size, key = { options[it] }) { index ->
                                ArenaFilterItemContent(options, selectedFilter, maxWidth.value, onFilter)(this, index)
                            }
                        }
                    }
                }
            }
            if (visibleEvents.isNotEmpty()) {
                // The page index is copied once, so the subtitle, the button states and the slice
                // below all use the same value in this pass.
                val page = safePage
                ArenaHeading(
                    title = "AGENDA OFICIAL",
                    detail = "${visibleEvents.size} encuentros · página ${page + 1} de $pageCount · CDMX"
                )
                // The navigation buttons appear only when there is more than one page.
                if (pageCount > 1) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        XtvButton(
                            onClick = { agendaPage.intValue = (page - 1).coerceAtLeast(0) },
                            enabled = page > 0
                        ) {
                            Text(text = "Anterior")
                        }
                        XtvButton(
                            onClick = { agendaPage.intValue = (page + 1).coerceAtMost(pageCount - 1) },
                            enabled = page < pageCount - 1
                        ) {
                            Text(text = "Siguiente")
                        }
                    }
                }
                val panelShape = RoundedCornerShape(13.dp)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(panelShape)
                        .background(panel)
                        .border(1.dp, borderColor, panelShape)
                        .padding(9.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Each page is a slice of the list. With a pageSize of 8, page 2 drops 16
                    // events and shows events 16–23. The last page may be shorter, and a page past
                    // the end shows an empty panel. Keying by eventId ties each row's composition
                    // to its event rather than to its position.
                    visibleEvents.drop(page * pageSize).take(pageSize).forEach { event ->
                        key(event.eventId) {
                            ArenaAgendaRow(event) { openEvent(event) }
                        }
                    }
                }
            }
            // Focusing a channel records it in highlightedChannel for whoever observes that state,
            // while selecting it goes straight to onChannel.
            if (channels.isNotEmpty()) {
                ArenaHeading("TUS CANALES", "${channels.size} canales deportivos")
                ArenaChannels(
                    items = channels,
                    cardWidth = (maxWidth.value * 0.22f).dp.coerceIn(155.dp, 225.dp),
                    onChannelFocus = { highlightedChannel.value = it },
                    onChannelClick = onChannel
                )
            }
            // The empty-state card depends only on visibleEvents, so it can appear below a
            // non-empty channel list.
            if (visibleEvents.isEmpty()) {
                val cardShape = RoundedCornerShape(12.dp)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(cardShape)
                        .background(panel)
                        .border(1.dp, borderColor, cardShape)
                        .padding(horizontal = 18.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(cyan.copy(alpha = 0.1f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "72 h",
                            color = cyan,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        Text(
                            text = "Agenda de encuentros",
                            color = XtvTextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The message distinguishes an empty agenda overall from a filter that
                        // matched nothing.
                        Text(
                            text = if (selectedFilter == null) {
                                "No hay encuentros programados por ahora. Explora tus canales deportivos."
                            } else {
                                "No hay encuentros para esta selección."
                            },
                            color = secondary,
                            fontSize = 11.sp
                        )
                    }
                    XtvButton(
                        onClick = {
                            if (selectedFilter == null) onRefresh() else onFilter(null)
                        }
                    ) {
                        Text(text = if (selectedFilter == null) "Actualizar" else "Ver todo")
                    }
                }
            }
            // The remote-control hint is always shown last, with bottom padding so it stays clear
            // of the screen edge when scrolled to the end.
            Text(
                text = "OK para seleccionar · Atrás para volver",
                modifier = Modifier.padding(bottom = 14.dp),
                color = secondary,
                fontSize = 10.sp
            )
        }
    }
}
