/*
 * Builds the sports arena screen from live and upcoming events and a list of channels. Events that
 * have a live channel and match the filter are merged, de-duplicated and sorted, and then split
 * into pages of an agenda. One featured event is chosen for the scoreboard and the preview panel.
 * Three mutually exclusive back handlers close the event dialog first, then clear the filter, then
 * leave the screen. After a few frames the effect keyed on mode moves focus to the preview panel
 * and scrolls to the top.
 */
package com.dortanor.xtv.ui.sports

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto

/**
 * Sports arena screen: filters and sorts the events, keeps the agenda page, runs the focus and
 * scroll effects, wires back handling and opens the event dialog.
 */
@Composable
fun SportsArenaScreen(
    liveEvents: List<SportsEventDto>,
    upcomingEvents: List<SportsEventDto>,
    channels: List<SportsHomeChannelDto>,
    filters: List<String>,
    selectedFilterKey: String?,
    onFilter: (String?) -> Unit,
    onChannel: (SportsHomeChannelDto) -> Unit,
    onEvent: (SportsEventDto) -> Unit,
    onRefresh: () -> Unit,
    mode: String,
    onBack: () -> Unit = {},
) {
    // Filter keys are grouped by prefix so each group can be passed to its own section of the
    // filter rail.
    val sportFilters = filters.filter { it.startsWith("sport:") }
    val regionFilters = filters.filter { it.startsWith("region:") }
    val competitionFilters = filters.filter { it.startsWith("competition:") }
    val dateFilters = filters.filter { it.startsWith("date:") }
    val orderedFilters = sportFilters + regionFilters + competitionFilters + dateFilters

    // Events are kept only when they have a non-blank live channel and pass sportRelevant.
    // distinctBy keeps the first copy, so a live entry wins over an upcoming entry with the same
    // eventId. The list is sorted by startTime, then by the higher editorialScoreTier, and finally
    // by eventId, which gives a stable total order.
    val allEvents = remember(liveEvents, upcomingEvents, selectedFilterKey) {
        val startComparator = compareBy<SportsEventDto> { it.startTime }
        val tierComparator = Comparator<SportsEventDto> { a, b ->
            val startOrder = startComparator.compare(a, b)
            if (startOrder != 0) {
                startOrder
            } else {
                // The arguments are swapped so that the higher editorial tier comes first among
                // events with the same start time.
                b.editorialScoreTier().compareTo(a.editorialScoreTier())
            }
        }
        val stableComparator = Comparator<SportsEventDto> { a, b ->
            val tierOrder = tierComparator.compare(a, b)
            if (tierOrder != 0) tierOrder else compareValues(a.eventId, b.eventId)
        }

        (liveEvents + upcomingEvents)
            .filter { it.liveChannelId.isNullOrBlank().not() && sportRelevant(it, selectedFilterKey) }
            .distinctBy { it.eventId }
            .sortedWith(stableComparator)
    }
    // The page index lives across recompositions and is reset to the first page whenever the
    // filter or either event list changes.
    var agendaPage by remember { mutableIntStateOf(0) }
    LaunchedEffect(selectedFilterKey, liveEvents, upcomingEvents) {
        agendaPage = 0
    }
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // Rows per page scale with screen height. For example, 720dp gives 720/72*1.8 = 18, and 1080dp
    // gives 27, which is clamped to 24.
    val agendaPageSize = ((screenHeightDp / 72f) * 1.8f).toInt().coerceIn(10, 24)
    // This is ceiling division with at least one page, so an empty list still has page 0. With 37
    // events and 18 rows, (37+17)/18 = 3 pages.
    val agendaPageCount = ((allEvents.size + agendaPageSize - 1) / agendaPageSize).coerceAtLeast(1)
    // The stored page can point past the end after the list shrinks, so a clamped copy is used for
    // display and for paging.
    val safePage = agendaPage.coerceIn(0, agendaPageCount - 1)
    // The featured event is the best one under a chain of rules: highest editorialScoreTier, then
    // MX before LATAM before any other priority, then the start time closest to now, then eventId.
    // It is null when no events survive filtering. Because the value is only recomputed when
    // allEvents changes, "now" is the moment of that recompute.
    val initialFocusEvent = remember(allEvents) {
        val reference = System.currentTimeMillis()
        fun tier(event: SportsEventDto): Int = when (event.editorialPriority) {
            "MX" -> 2
            "LATAM" -> 1
            else -> 0
        }
        // Unparseable start times count as starting now.
        fun startDistance(event: SportsEventDto): Long {
            // Instant.parse accepts only ISO-8601 instants, and any other text falls into the zero
            // default.
            return runCatching {
                val epochMs = java.time.Instant.parse(event.startTime).toEpochMilli()
                kotlin.math.abs(epochMs - reference)
            }.getOrDefault(0L)
        }

        allEvents.minWithOrNull(
            compareByDescending<SportsEventDto> { it.editorialScoreTier() }
                .thenByDescending { tier(it) }
                .thenBy { startDistance(it) }
                .thenBy { it.eventId },
        )
    }

    // selectedEvent drives the event dialog; a non-null value shows it.
    var selectedEvent by remember { mutableStateOf<SportsEventDto?>(null) }
    var selectedChannel by remember { mutableStateOf<SportsHomeChannelDto?>(null) }
    // A remembered channel is used only while its id is still present in the current channel list.
    // Otherwise the first channel is used, or null if there are none.
    val activeChannel = selectedChannel
        ?.takeIf { current -> channels.any { it.id == current.id } }
        ?: channels.firstOrNull()
    // The callbacks are remembered so their identity stays stable across recompositions.
    val showEventDialog = remember { { event: SportsEventDto -> selectedEvent = event } }
    val closeDialog = remember { { selectedEvent = null } }
    // The enabled conditions are mutually exclusive, so exactly one handler is active: the dialog,
    // then the filter, then leaving the screen.
    BackHandler(enabled = selectedEvent != null, onBack = closeDialog)
    // The handler is keyed on onFilter, so a new callback from the caller replaces the old one.
    val clearFilterOnBack = remember(onFilter) { { onFilter(null) } }
    BackHandler(enabled = selectedEvent == null && selectedFilterKey != null, onBack = clearFilterOnBack)
    // The lambda is re-created when onBack changes, so the latest caller callback is the one
    // invoked.
    val backToDashboard = remember(onBack) { { onBack() } }
    BackHandler(enabled = selectedEvent == null && selectedFilterKey == null, onBack = backToDashboard)
    val eventForDialog = selectedEvent
    if (eventForDialog != null) {
        // The event's channel may not be in the list, in which case the dialog receives null.
        val channel = channels.firstOrNull { it.id == eventForDialog.liveChannelId }
        val openDetail = remember(onEvent, eventForDialog) {
            {
                // The dialog is cleared before navigating so that it does not stay open when the
                // user returns.
                selectedEvent = null
                onEvent(eventForDialog)
            }
        }
        ArenaEventDialog(
            event = eventForDialog,
            channel = channel,
            onDismiss = closeDialog,
            onOpen = openDetail,
        )
    }

    // The focus requester is attached to the preview panel further down and targeted by the effect
    // below.
    val firstFocus = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    // The effect waits two frames so the preview panel is composed and attached before focus is
    // requested. requestFocus throws when the requester is not attached, hence runCatching. A
    // further frame passes before the scroll resets to the top. The effect runs again on each mode
    // change.
    LaunchedEffect(mode) {
        withFrameNanos {}
        withFrameNanos {}
        runCatching { firstFocus.requestFocus() }
        withFrameNanos {}
        scrollState.scrollTo(0)
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Navy.copy(alpha = 0.70f))) {
        // Layouts narrower than 1120dp switch to the compact arrangement.
        val compact = maxWidth < 1120.dp
        val paneGap = (maxWidth * 0.010f).coerceAtMost(18.dp)
        val outerPadding = (maxWidth * 0.024f).coerceAtMost(34.dp)
        // The rail takes the smallest of three candidate widths. At maxWidth 1280dp the padding is
        // 30.72dp and the gap 12.8dp, so the second and third candidates are 158.72dp and about
        // 226.7dp.
        val railWidth = minOf(
            correctedLandscapeDp(maxWidth, compact = 128.dp, percent = 0.102f, max = 148.dp),
            (maxWidth * 0.124f).coerceAtLeast(112.dp),
            ((maxWidth - outerPadding * 2 - paneGap * 2) * 0.190f).coerceAtLeast(112.dp),
        )
        // The player width is the smallest of three candidates, each with a floor of 310dp except
        // the first, which comes from correctedLandscapeDp.
        val playerWidth = minOf(
            correctedLandscapeDp(maxWidth, compact = 310.dp, percent = if (compact) 0.390f else 0.386f, max = 630.dp),
            (maxWidth * 0.405f).coerceAtLeast(310.dp),
            ((maxWidth - outerPadding * 2 - railWidth - paneGap * 2) * if (compact) 0.462f else 0.455f)
                .coerceAtLeast(310.dp),
        )
        val topHeight = minOf(
            correctedLandscapeDp(maxHeight, compact = 108.dp, percent = if (compact) 0.145f else 0.148f, max = 118.dp),
            (maxHeight * 0.148f).coerceAtLeast(104.dp),
        )
        // The bottom row gets whatever height the top row and a fixed reserve leave over.
        val fillHeight = maxHeight - topHeight - if (compact) 94.dp else 86.dp
        // The card takes the larger of a scaled height and a share of fillHeight. That result is
        // capped at a fraction of the screen height, and the cap itself is never below 334dp.
        val nowCardHeight = maxOf(
            correctedLandscapeDp(maxHeight, compact = 334.dp, percent = if (compact) 0.382f else 0.372f, max = 360.dp),
            fillHeight * if (compact) 0.342f else 0.429f,
        ).coerceAtMost((maxHeight * if (compact) 0.400f else 0.468f).coerceAtLeast(334.dp))
        // The agenda keeps a minimum height even when the card and the top row leave less room.
        val agendaHeight = (maxHeight - topHeight - nowCardHeight - if (compact) 118.dp else 90.dp)
            .coerceAtLeast(if (compact) 164.dp else 190.dp)
        val filterHeight = if (compact) 142.dp else 158.dp
        // The preview keeps a 16:9 frame, so a 560dp player gives a preview 315dp tall.
        val previewHeight = playerWidth * 9f / 16f

        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .padding(outerPadding)
                .verticalScroll(scrollState),
        ) {
            val scrollHeight = maxHeight
            Column(
                Modifier.heightIn(min = scrollHeight).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(Modifier.height(topHeight).fillMaxWidth()) {
                    // There are three width tiers keyed on the player width. For example, a 380dp
                    // player gives 380*1.12 = 425.6, which is clamped to 382. Below 360dp the
                    // coerceIn range collapses to a fixed 292dp.
                    val scoreboardWidth = if (playerWidth >= 420.dp) {
                        minOf(
                            maxWidth * if (compact) 0.285f else 0.286f,
                            420.dp,
                        ).coerceIn(305.dp, 420.dp)
                    } else if (playerWidth >= 360.dp) {
                        (playerWidth * 1.12f).coerceIn(310.dp, 382.dp)
                    } else {
                        (maxWidth * 0.292f).coerceIn(292.dp, 292.dp)
                    }
                    // Wide players let the fixtures take all remaining width with a floor of
                    // 176dp. Otherwise the width is held between 176dp and 192dp.
                    val subduedFixturesW = if (playerWidth >= 420.dp) {
                        (maxWidth - scoreboardWidth - paneGap).coerceAtLeast(176.dp)
                    } else {
                        minOf(
                            maxWidth * 0.255f,
                            maxWidth - scoreboardWidth - paneGap,
                        ).coerceIn(176.dp, 192.dp)
                    }
                    Box(Modifier.width(scoreboardWidth).fillMaxHeight()) {
                        // Going live prefers the featured event, falls back to the active channel,
                        // and does nothing when both are null.
                        LiveScoreboard(
                            selectedChannel = activeChannel,
                            featuredEvent = initialFocusEvent,
                            onGoLive = {
                                initialFocusEvent?.let(onEvent)
                                    ?: activeChannel?.let(onChannel)
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    Spacer(Modifier.width(paneGap))
                    Box(Modifier.width(subduedFixturesW).fillMaxHeight()) {
                        SubduedOtherGames(
                            itemCount = maxOf(4, allEvents.size),
                            onOpenAll = {},
                            modifier = Modifier.fillMaxSize(),
                            leagueTeamsById = com.dortanor.xtv.ui.components.livesports.leagueTeamsById,
                            posterById = com.dortanor.xtv.ui.components.livesports.posterById,
                        )
                    }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .then(if (compact) Modifier else Modifier.height(fillHeight)),
                    verticalAlignment = if (compact) Alignment.Top else Alignment.Bottom,
                ) {
                    Column(
                        Modifier
                            .width(if (compact) 148.dp else railWidth)
                            .widthIn(max = 148.dp)
                            .then(if (compact) Modifier else Modifier.fillMaxHeight()),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .then(
                                    if (compact) {
                                        Modifier.height(filterHeight)
                                    } else {
                                        // When fillHeight exceeds the card plus agenda plus 54dp,
                                        // the two boxes split the column equally. Otherwise the
                                        // weights 0.96 and 1.12 give the browser the larger share.
                                        Modifier.weight(if (fillHeight > nowCardHeight + agendaHeight + 54.dp) 1f else 0.96f)
                                    },
                                ),
                        ) {
                            FilterRail(
                                selectedSports = sportFilters.selectedKeys(selectedFilterKey),
                                selectedRegions = regionFilters.selectedKeys(selectedFilterKey),
                                selectedCompetitions = competitionFilters.selectedKeys(selectedFilterKey),
                                selectedDate = dateFilters.selectedKeys(selectedFilterKey).firstOrNull(),
                                onSelect = { onFilter(it.takeUnless(String::isBlank)) },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .then(
                                    if (compact) {
                                        Modifier.fillMaxHeight()
                                    } else {
                                        Modifier.weight(if (fillHeight > nowCardHeight + agendaHeight + 54.dp) 1f else 1.12f)
                                    },
                                ),
                        ) {
                            EventBrowser(
                                events = allEvents,
                                enabledPredicate = { it.liveChannelId.isNullOrBlank().not() },
                                pageIndex = safePage,
                                pageCount = agendaPageCount,
                                onPrevPage = { agendaPage = (safePage - 1).coerceAtLeast(0) },
                                onNextPage = { agendaPage = (safePage + 1).coerceAtMost(agendaPageCount - 1) },
                                maxRows = agendaPageSize,
                                modifier = Modifier.fillMaxHeight(),
                                onSelected = showEventDialog,
                                onRefresh = onRefresh,
                                leagueTeamsById = com.dortanor.xtv.ui.components.livesports.leagueTeamsById,
                                posterById = com.dortanor.xtv.ui.components.livesports.posterById,
                                bottomReserve = 96.dp,
                            )
                        }
                    }
                    Spacer(Modifier.width(paneGap))
                    Box(
                        Modifier
                            .width(playerWidth)
                            .then(
                                if (compact) {
                                    Modifier
                                } else {
                                    // In the wide layout the player column fills the row height
                                    // and reserves a bottom inset of 5% of its width, capped at
                                    // 54dp.
                                    Modifier
                                        .fillMaxHeight()
                                        .padding(bottom = (playerWidth * 0.050f).coerceAtMost(54.dp))
                                },
                            ),
                    ) {
                        NowSelectedPreviewPanel(
                            selectedChannel = activeChannel,
                            featuredEvent = initialFocusEvent,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(previewHeight),
                            onOpenLive = {
                                initialFocusEvent?.let(onEvent)
                                    ?: activeChannel?.let(onChannel)
                            },
                            onOpenChannel = activeChannel?.let { channel -> { onChannel(channel) } },
                            focusRequester = firstFocus,
                        )
                    }
                }
            }
        }
    }
}
