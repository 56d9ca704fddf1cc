/*
 * Stateless helpers for the sports screen: theme colour accessors, plus functions that label,
 * rank, pick the tap action for, and filter a single SportsEventDto.
 */
package com.dortanor.xtv.ui.sports

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.data.XtvScheduleTime
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.XtvPill
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvFocusBackground
import com.dortanor.xtv.ui.theme.XtvSurfaceVariant
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvBackground
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvPlayingIndicator
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvSurfaceVariant
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import java.time.Instant
import java.time.ZoneId

/**
 * Composable getters let these colours follow the current theme, so they can be read only during
 * composition.
 */
private val navy @Composable get() = xtvBackground
internal val panel @Composable get() = xtvSurface
internal val borderColor @Composable get() = xtvTextSecondary.copy(alpha = .25f)
internal val cyan @Composable get() = xtvPrimary
internal val secondary @Composable get() = xtvTextSecondary
internal val liveGreen @Composable get() = xtvPlayingIndicator

fun sportsTimeLabel(raw: String): String = XtvScheduleTime.eventLabel(raw)

/**
 * Tiers G1 to G3 score 4 down to 2, and any other tier scores 1, so G1 ranks highest.
 */
fun SportsEventDto.editorialScoreTier(): Int = when (editorialTier) {
    "G1" -> 4
    "G2" -> 3
    "G3" -> 2
    else -> 1
}

fun sportsEventAction(event: SportsEventDto): SportsEventAction {
    // All three conditions must hold for PLAY, so a live event with a blank channel id still gets
    // DETAIL.
    return if (event.state == "LIVE" && event.playable && !event.liveChannelId.isNullOrBlank()) {
        SportsEventAction.PLAY
    } else {
        SportsEventAction.DETAIL
    }
}

// Filters look like "sport:x", "region:x", "competition:x" or "date:yyyy-MM-dd"; unknown prefixes match nothing.
fun sportRelevant(event: SportsEventDto, filter: String?): Boolean {
    if (filter.isNullOrBlank()) return true
    return when {
        filter.startsWith("sport:") -> event.sport.equals(filter.substringAfter(':'), ignoreCase = true)
        // Matches editorialPriority exactly and case-sensitively, unlike the case-insensitive
        // sport match.
        filter.startsWith("region:") -> event.editorialPriority == filter.substringAfter(':')
        filter.startsWith("competition:") -> event.competition == filter.substringAfter(':')
        filter.startsWith("date:") -> runCatching {
            // Compares the start time's calendar day in America/Mexico_City, and an unparseable
            // startTime counts as no match.
            Instant.parse(event.startTime).atZone(ZoneId.of("America/Mexico_City")).toLocalDate().toString() == filter.substringAfter(':')
        }.getOrDefault(false)
        else -> false
    }
}

/*
 * Builds the sports arena screen from live and upcoming events and a list of channels. Events that
 * have a live channel and match the filter are merged, de-duplicated and sorted, and then split
 * into pages of an agenda. One featured event is chosen for the scoreboard and the preview panel.
 * Three mutually exclusive back handlers close the event dialog first, then clear the filter, then
 * leave the screen. After a few frames the effect keyed on mode moves focus to the preview panel
 * and scrolls to the top.
 */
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
            onClose = closeDialog,
            onPlay = openDetail,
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

    BoxWithConstraints(Modifier.fillMaxSize().background(navy.copy(alpha = 0.70f))) {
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
                            this@BoxWithConstraints.maxWidth * if (compact) 0.285f else 0.286f,
                            420.dp,
                        ).coerceIn(305.dp, 420.dp)
                    } else if (playerWidth >= 360.dp) {
                        (playerWidth * 1.12f).coerceIn(310.dp, 382.dp)
                    } else {
                        (this@BoxWithConstraints.maxWidth * 0.292f).coerceIn(292.dp, 292.dp)
                    }
                    // Wide players let the fixtures take all remaining width with a floor of
                    // 176dp. Otherwise the width is held between 176dp and 192dp.
                    val subduedFixturesW = if (playerWidth >= 420.dp) {
                        (this@BoxWithConstraints.maxWidth - scoreboardWidth - paneGap).coerceAtLeast(176.dp)
                    } else {
                        minOf(
                            this@BoxWithConstraints.maxWidth * 0.255f,
                            this@BoxWithConstraints.maxWidth - scoreboardWidth - paneGap,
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

/*
 * Draws the sports hero banner for an optional event and an optional featured channel. An event
 * takes priority: it picks the backdrop, texts, right-hand badges and button labels, and the
 * channel is only used when the event is null. With neither, fixed placeholder texts and a drawn
 * ring motif fill the banner. Both callbacks are passed in unchanged, and the focus requester is
 * attached to the primary button.
 */
// The ArenaHero banner: its backdrop, title and subtitle texts,
// and its two action buttons.
@Composable
internal fun ArenaHero(
    event: SportsEventDto?,
    homeChannel: SportsHomeChannelDto?,
    heroHeight: Dp,
    focusRequester: FocusRequester,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    val title = event?.title ?: "El deporte,\na tu alcance."
    val subtitle = event?.competition ?: "Explora tus canales y elige cómo vivir el deporte."
    // Branch order matters: the LIVE and STARTED checks must come before the generic event case.
    // The channel is only looked at when the event is null. For example, an event whose state is
    // "SCHEDULED" falls to the agenda label. States are matched as exact strings.
    val eyebrow = when {
        event?.state == "LIVE" -> "EVENTO EN DIRECTO"
        event?.state == "STARTED" -> "ENCUENTRO INICIADO"
        event != null -> "AGENDA DEPORTIVA 72 H"
        homeChannel != null -> "CANALES DEPORTIVOS"
        else -> "XTV SPORTS"
    }
    // The clip comes before background and border, so the gradient and any child content get the
    // same 15 dp rounded corners. Children are painted over the gradient in order.
    Box(Modifier.fillMaxWidth().height(heroHeight).clip(RoundedCornerShape(15.dp)).background(Brush.horizontalGradient(listOf(XtvBackground, XtvSurfaceVariant, XtvBackground))).border(1.dp, borderColor, RoundedCornerShape(15.dp))) {
        if (event != null) SportsContextBackdrop(event, Modifier.matchParentSize())
        else {
            Box(Modifier.matchParentSize().background(Brush.horizontalGradient(listOf(Color(0xFF071A25), Color(0xFF0C3040), Color(0xFF123D47)))))
            // Draws two concentric rings centred at 84% width and 48% height, plus a vertical line
            // at 65% width. With a 200 px tall banner the radii are 144 px and 96 px. The outer
            // ring spills past the edges and is cut off by the parent clip.
            Canvas(Modifier.matchParentSize()) {
                val c = Color(0xFF66D6D0).copy(alpha = .14f)
                drawCircle(c, size.height * .72f, Offset(size.width * .84f, size.height * .48f), style = Stroke(2.dp.toPx()))
                drawCircle(c, size.height * .48f, Offset(size.width * .84f, size.height * .48f), style = Stroke(1.dp.toPx()))
                drawLine(c, Offset(size.width * .65f, 0f), Offset(size.width * .65f, size.height), 1.dp.toPx())
            }
        }

        // Light text unless an event without hero artwork is shown.
        val hasEventArtwork = event == null || sportsHeroArtwork(event) != null
        val primaryText = if (hasEventArtwork) Color(0xFFF6FBFF) else XtvTextPrimary
        val secondaryText = if (hasEventArtwork) Color(0xFFD3E4EC) else XtvTextSecondary

        Row(Modifier.fillMaxSize().padding(horizontal = 25.dp, vertical = 16.dp), verticalAlignment = Alignment.Top) {
            // The weights 1.18 and 0.82 add up to 2, so the text column takes 59% of the padded
            // width and the right box takes 41%.
            Column(Modifier.weight(1.18f).fillMaxSize(), verticalArrangement = Arrangement.Center) {
                // When the light palette is active, the eyebrow is always light blue. Otherwise an
                // event is shown, and LIVE switches it to green.
                Text(eyebrow, color = if (hasEventArtwork) Color(0xFF75DCF2) else if (event?.state == "LIVE") liveGreen else cyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
                Spacer(Modifier.height(8.dp))
                // The placeholder title has its own line break. Three lines are allowed so it
                // never gets cut short, while long event titles end in an ellipsis.
                Text(title, color = primaryText, fontSize = if (event == null) 38.sp else 33.sp, fontWeight = FontWeight.Black, lineHeight = 36.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(7.dp))
                Text(subtitle, color = secondaryText, fontSize = 14.sp, maxLines = 2)
                // The start-time line only appears for an event, so the channel and placeholder
                // layouts are one row shorter.
                if (event != null) Text(sportsTimeLabel(event.startTime), color = secondaryText, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                    // The primary button is disabled only when there is neither an event nor a
                    // channel. "VER AHORA" needs both a LIVE state and a playable event. A STARTED
                    // event, or a LIVE event that is not playable, gets "VER EVENTO".
                    XtvButton(onPrimary, modifier = Modifier.focusRequester(focusRequester), enabled = event != null || homeChannel != null) { Text(if (event?.state == "LIVE" && event.playable) "▶  VER AHORA" else if (event != null) "ⓘ  VER EVENTO" else if (homeChannel != null) "▶  VER CANAL" else "Sin señales") }
                    // The secondary button is never disabled. Its label is the only thing that
                    // changes between the event and non-event cases.
                    XtvButton(onSecondary) { Text(if (event != null) "Más información" else "Actualizar") }
                }
            }
            Box(Modifier.weight(.82f).fillMaxSize(), contentAlignment = Alignment.Center) {
                if (event != null) SportsOfficialBadges(event, Modifier.fillMaxWidth().padding(12.dp), 74.dp)
                else if (!homeChannel?.icon.isNullOrBlank()) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.size(100.dp).clip(RoundedCornerShape(24.dp)).background(Color.White.copy(alpha = .08f)).border(1.dp, Color.White.copy(alpha = .16f), RoundedCornerShape(24.dp)), contentAlignment = Alignment.Center) {
                            AsyncImage(model = homeChannel?.icon, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize().padding(12.dp))
                        }
                        // A missing channel name shows as empty text, so the icon tile still lines
                        // up above the caption.
                        Text(homeChannel?.name ?: "", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("CANAL DESTACADO", color = Color(0xFF91D9DE), fontSize = 9.sp, letterSpacing = 1.5.sp)
                    }
                } else Text("XTV  /  SPORTS", color = cyan, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/*
 * Draws a decorative arena backdrop, a one-line section heading and a horizontal row of sports
 * channel cards. ArenaLights works out every shape from the canvas size, so it scales with
 * whatever modifier sizes it. ArenaChannels shows a fixed notice when the list is empty. Otherwise
 * it passes the focus and click callbacks straight through to each card.
 */
@Composable
private fun ArenaLights(modifier: Modifier) {
    Canvas(modifier = modifier) {
        // The glow is centred 80% across and 16% down, with a radius of 65% of the width, so it
        // fades out before reaching the left side.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF287EB1).copy(alpha = 0.50f), Color.Transparent),
                center = Offset(size.width * 0.80f, size.height * 0.16f),
                radius = size.width * 0.65f
            )
        )
        // Each of the six beams starts at a top x of 0.51w + i·0.085w and ends at a bottom x of
        // 0.48w + i·0.08w, so the beams lean left and fan out slightly. For example, i=0 runs from
        // 0.51w to 0.48w, and i=5 runs from 0.935w to 0.88w.
        for (i in 0..5) {
            val x = size.width * (0.51f + i * 0.085f)
            drawLine(
                color = Color(0xFFA7E7FF).copy(alpha = 0.08f),
                start = Offset(x, 0f),
                end = Offset(size.width * (0.48f + i * 0.08f), size.height),
                strokeWidth = size.width * 0.003f,
                cap = StrokeCap.Round
            )
            // The dot sits at the beam's top x, 12% down, with a fixed 3dp radius that does not
            // scale with size.
            drawCircle(
                color = Color(0xFFC1F7FF).copy(alpha = 0.26f),
                radius = 3.dp.toPx(),
                center = Offset(x, size.height * 0.12f)
            )
        }
        // Sweeping from 190° to 350° draws the upper part of an oval whose box begins 47% of the
        // height above the canvas.
        drawArc(
            color = Color(0xFFB2EBFF).copy(alpha = 0.15f),
            startAngle = 190f,
            sweepAngle = 160f,
            useCenter = false,
            topLeft = Offset(size.width * 0.33f, -size.height * 0.47f),
            size = Size(size.width * 0.73f, size.height * 1.20f),
            style = Stroke(width = 3.dp.toPx())
        )
    }
}

@Composable
internal fun ArenaHeading(title: String, detail: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            color = xtvTextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.4.sp
        )
        // Only the detail text is limited to one line with an ellipsis, so a long detail is cut
        // short rather than wrapping.
        Spacer(Modifier.width(12.dp))
        Text(detail, color = secondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun ArenaChannels(
    items: List<SportsHomeChannelDto>,
    cardWidth: Dp,
    onChannelFocus: (SportsHomeChannelDto) -> Unit,
    onChannelClick: (SportsHomeChannelDto) -> Unit
) {
    // An empty list returns early with the notice, so no LazyRow is composed.
    if (items.isEmpty()) {
        Text(
            "Sin señales para este filtro.",
            color = secondary,
            modifier = Modifier
                .background(panel, RoundedCornerShape(12.dp))
                .padding(15.dp)
        )
        return
    }
    LazyRow(
        Modifier.fillMaxWidth().safeFocusRestorer(),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        contentPadding = PaddingValues(bottom = 4.dp)
    ) {
        // Channel ids must be unique within items, because Compose rejects duplicate keys.
        items(items, key = { it.id }) { channel ->
            ArenaChannelCard(channel, cardWidth, onChannelFocus, onChannelClick)
        }
    }
}

/*
 * Renders one sports event as a focusable TV card that is a fixed 164dp tall and as wide as the
 * caller asks. Inside the card a backdrop fills a Box, and a padded Row is laid over it with the
 * official badges on the left and a text column on the right. Whether hero artwork exists for the
 * event decides the text colours, so light text stays readable over images. The card itself holds
 * no state; clicks go straight to the caller's onClick.
 */
// Draws a single sports event card: its background, artwork, official badges, competition,
// state, title and start time. Lighter text colours are used when hero artwork is shown.
@Composable
internal fun ArenaEventCard(
    dto: SportsEventDto,
    width: Dp,
    onClick: () -> Unit,
) { val cardHeight: Dp = 164.dp; Card(
        onClick = onClick,
        modifier = Modifier.width(width).height(cardHeight),
        colors = CardDefaults.colors(
            containerColor = panel,
            focusedContainerColor = XtvFocusBackground,
        ),
        border = CardDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.dp, cyan),
                shape = RoundedCornerShape(10.dp),
            ),
        ),
    ) {
        // The backdrop comes first in the Box so it is drawn beneath the Row, and matchParentSize
        // sizes it to the Box without affecting how the Box is measured. A non-null result from
        // sportsHeroArtwork switches the text to the light colour pair.
        Box(modifier = Modifier.fillMaxSize()) { SportsContextBackdrop(dto, Modifier.matchParentSize()); val heroBackdrop = sportsHeroArtwork(dto) != null
            // With artwork the text uses fixed light colours; without it the text uses the theme's
            // primary and secondary colours.
            val primaryText = if (heroBackdrop) Color(0xFFF4FAFF) else XtvTextPrimary
            val secondaryText = if (heroBackdrop) Color(0xFFD3E5ED) else XtvTextSecondary

            // The vertical padding leaves 164 - 2·10 = 144dp of height for the badges and text.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 15.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The badges take a fixed 120dp, so the text column gets what remains. For a 500dp
                // card that is 500 - 30 padding - 120 - 12 spacing = 338dp.
                SportsOfficialBadges(dto, Modifier.width(120.dp), 43.dp)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // When competition is null the label falls back to sportsFilterLabel with
                        // a "sport:" key, so sport "football" looks up "sport:football". The
                        // weight lets the state label keep its natural width while this text is
                        // cut with an ellipsis.
                        Text(
                            text = dto.competition ?: sportsFilterLabel("sport:" + dto.sport),
                            modifier = Modifier.weight(1f),
                            color = secondaryText,
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // Only the exact values "LIVE" and "STARTED" are recognised, and every
                        // other state shows the upcoming label. Only LIVE is green, so a started
                        // event stays cyan.
                        Text(
                            text =
                                when (dto.state) {
                                    "LIVE" -> "● EN VIVO"
                                    "STARTED" -> "INICIADO"
                                    else -> "PRÓXIMO"
                                },
                            color = if (dto.state == "LIVE") liveGreen else cyan,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The title may wrap to two lines before it is cut with an ellipsis.
                    Text(
                        text = dto.title,
                        color = primaryText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    // The start time is shown on one line as formatted by sportsTimeLabel.
                    Text(
                        text = sportsTimeLabel(dto.startTime),
                        color = secondaryText,
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/*
 * Two private composables for a sports screen: a width-bounded filter pill, and a focusable card
 * row that summarises one event as its start time, sport symbol, title, competition and live
 * status. Neither holds state; each click goes straight to the lambda the caller passes in.
 */
/**
 * Wraps XtvPill so the pill never shrinks below 112dp, while the caller's width caps how wide it
 * can grow.
 */
@Composable
internal fun ArenaFilter(label: String, subtitle: String, selected: Boolean, width: Dp, onClick: () -> Unit) {
    XtvPill(
        label = label,
        selected = selected,
        onClick = onClick,
        modifier = Modifier.widthIn(min = 112.dp, max = width)
    )
}

@Composable
internal fun ArenaAgendaRow(event: SportsEventDto, onClick: () -> Unit) {
    // The whole card is the click target; when focused it switches to xtvFocusBackground and draws
    // a 2dp Cyan border with 8dp rounded corners.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp),
        colors = CardDefaults.colors(
            containerColor = xtvSurface,
            focusedContainerColor = xtvFocusBackground
        ),
        border = CardDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.dp, cyan),
                shape = RoundedCornerShape(8.dp)
            )
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = sportsTimeLabel(event.startTime),
                color = cyan,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(min = 82.dp, max = 119.dp)
            )
            // Builds a key by prefixing the sport, so sport "football" is passed as
            // "sport:football".
            Text(text = sportsFilterSymbol("sport:${event.sport}"), color = cyan, fontSize = 16.sp)
            // weight(1f) hands this column all the width the other children leave over.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = event.title,
                    color = xtvTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                Text(
                    text = event.competition ?: event.sport,
                    color = secondary,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
            // Only the exact string "LIVE" counts, so "live" or any other state shows the neutral
            // "Ver evento" label in Secondary.
            val isLive = event.state == "LIVE"
            Text(
                text = if (isLive) "● EN VIVO" else "Ver evento",
                color = if (isLive) liveGreen else secondary,
                fontSize = 10.sp
            )
            Text(text = "›", color = cyan, fontSize = 24.sp)
        }
    }
}

/*
 * Shows a modal dialog for one sports event: a backdrop header with title, competition line and
 * badges, a row with start time and state, an optional channel card, and a button row. A
 * FocusRequester and a LaunchedEffect, both keyed on eventId, give initial focus to whichever
 * button leads the row. The play button exists only when sportsEventAction returns PLAY; otherwise
 * close is the only button. The system dismiss and every close button call the same onClose.
 */
// Event dialog: the event header, the channel card and the play and close buttons.
@Composable
fun ArenaEventDialog(
    event: SportsEventDto,
    channel: SportsHomeChannelDto?,
    onClose: () -> Unit,
    onPlay: () -> Unit,
    playLabel: String = "▶  Ver ahora",
) {
    // Decides both which buttons appear and which one gets initial focus: true composes play then
    // close with focus on play, false composes only close with focus on it.
    val canPlay = sportsEventAction(event) == SportsEventAction.PLAY
    // Uses the same key as the effect below, so showing the dialog for another event yields a
    // fresh requester and a fresh focus request.
    val primaryFocus = remember(event.eventId) { FocusRequester() }
    // Runs once per eventId; recompositions for the same event do not steal focus back from a
    // button the user moved to.
    LaunchedEffect(event.eventId) {
        // Wait one frame so the dialog's buttons are attached before requesting focus.
        withFrameNanos { }
        // The requester is attached to one button in both branches of the button row, so there is
        // always a target here.
        runCatching { primaryFocus.requestFocus() }
    }
    // Back or an outside tap calls onClose, the same callback the close buttons use.
    Dialog(onDismissRequest = onClose) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth(0.75f)
                    .background(xtvSurface, RoundedCornerShape(16.dp))
                    .border(1.dp, borderColor, RoundedCornerShape(16.dp))
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed 190dp box is clipped to rounded corners so the backdrop, sized with
            // matchParentSize, stays inside them.
            Box(
                modifier = Modifier.fillMaxWidth().height(190.dp).clip(RoundedCornerShape(12.dp)),
            ) {
                // Composed before the Row, so it is drawn underneath the text and badges.
                SportsContextBackdrop(
                    event,
                    modifier = Modifier.matchParentSize(),
                )
                Row(
                    modifier = Modifier.fillMaxSize().padding(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column whatever width remains after the fixed
                    // 165dp badge column.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // When hero artwork exists, the three texts below switch from theme
                        // colours to fixed colour literals.
                        val hasOfficialHero = sportsHeroArtwork(event) != null
                        Text(
                            text = "XTV SPORTS  /  EVENTO",
                            color = if (hasOfficialHero) Color(0xFF75DCF2) else cyan,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                        )
                        Text(
                            text = event.title,
                            color = if (hasOfficialHero) Color.White else xtvTextPrimary,
                            fontSize = 23.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // With no competition, the label is looked up by a key built from the
                        // sport, e.g. sport "football" gives "sport:football".
                        Text(
                            text = event.competition ?: sportsFilterLabel("sport:" + event.sport),
                            color = if (hasOfficialHero) Color(0xFFD3E4EC) else secondary,
                            fontSize = 12.sp,
                        )
                    }
                    SportsOfficialBadges(
                        dto = event,
                        modifier = Modifier.width(165.dp),
                        badgeSize = 55.dp,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the time take the free width and pushes the state label to the
                // row's right end.
                Text(
                    sportsTimeLabel(event.startTime),
                    modifier = Modifier.weight(1f),
                    color = xtvTextPrimary,
                    fontSize = 13.sp,
                )
                // Matching is exact and case-sensitive: only "LIVE" and "STARTED" are recognised,
                // and any other value, including null, shows "PROGRAMADO".
                val stateText =
                    when (event.state) {
                        "LIVE" -> "● EN VIVO"
                        "STARTED" -> "INICIADO"
                        else -> "PROGRAMADO"
                    }
                // Only LIVE gets liveGreen; STARTED and scheduled events share cyan.
                Text(
                    stateText,
                    color = if (event.state == "LIVE") liveGreen else cyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // A null channel drops the whole card, with no placeholder row.
            if (channel != null) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(xtvSurfaceVariant)
                            .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Null or blank icons compose no image, so the name column starts at the
                    // card's left padding.
                    channel.icon?.takeIf { it.isNotBlank() }?.let {
                        AsyncImage(
                            model = it,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text("CANAL DEL ENCUENTRO", color = secondary, fontSize = 9.sp, letterSpacing = 1.sp)
                        Text(channel.name, color = xtvTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Exactly one button carries primaryFocus in each branch; attaching it to two
                // would conflict.
                if (canPlay) {
                    XtvButton(
                        onClick = onPlay,
                        modifier = Modifier.focusRequester(primaryFocus),
                    ) { Text(playLabel) }
                    // A second close button that does not get initial focus when play is shown.
                    XtvButton(onClick = onClose) { Text("Cerrar") }
                } else {
                    XtvButton(
                        onClick = onClose,
                        modifier = Modifier.focusRequester(primaryFocus),
                    ) { Text("Cerrar") }
                }
            }
        }
    }
}
