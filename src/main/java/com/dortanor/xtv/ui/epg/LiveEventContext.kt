/*
 * Builds the TV screens for one live sports event: a text summary block, a detail dialog that
 * wraps that block, and a dialog for choosing filters. Both the summary and the detail dialog read
 * a LiveEventDto and a caller-supplied nowMillis, so the countdown only changes when the caller
 * recomposes with a new time. The detail dialog stacks an artwork banner, optional crests, the
 * shared summary, an optional assigned-channel row and a close button. The filter dialog reports
 * every choice through one onSelect(moment, sport) callback. Each dialog moves focus to one of its
 * buttons after it first composes, so D-pad navigation starts inside the dialog.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.R
import com.dortanor.xtv.data.XtvScheduleTime
import com.dortanor.xtv.data.assignedEventStreamId
import com.dortanor.xtv.data.eventClockCopy
import com.dortanor.xtv.data.eventCountdown
import com.dortanor.xtv.data.liveEventBoundBroadcaster
import com.dortanor.xtv.data.liveEventEditorialArtwork
import com.dortanor.xtv.data.network.LiveEventDto
import com.dortanor.xtv.data.network.LiveSportFacetDto
import com.dortanor.xtv.data.sportCopy
import com.dortanor.xtv.ui.components.XtvActionSize
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.AdaptiveDepthEngine
import com.dortanor.xtv.ui.theme.CinemaVisuals
import com.dortanor.xtv.ui.theme.cinemaSurface
import com.dortanor.xtv.ui.theme.xtvIsDark
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary

/**
 * Renders the event summary as a vertical stack of short texts. It keeps no state, and the detail
 * dialog reuses it unchanged, so any row added here also appears in that dialog.
 */
@Composable
fun LiveEventInformation(
    event: LiveEventDto,
    nowMillis: Long,
    modifier: Modifier = Modifier
) {
    // Computed fresh on every composition from the given nowMillis. Only its label is read below.
    val countdown = eventCountdown(event, nowMillis)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Joins the sport copy and the competition with a middle dot after dropping blanks and
        // exact duplicates. If sportCopy returns the same string as the competition, it shows
        // once. If both are blank, the text is empty.
        Text(
            text = listOf(sportCopy(event.sport), event.competition)
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" · "),
            color = xtvTextSecondary,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = eventClockCopy(event),
            color = xtvTextPrimary,
            fontSize = 14.sp
        )
        Text(
            text = countdown.label,
            color = xtvPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )

        /* Scheduled transmission end, when present. */
        event.transmissionEndsAt?.takeIf { it.isNotBlank() }?.let { end ->
            Text(
                text = "Fin programado · ${XtvScheduleTime.clock(end)} CDMX",
                color = xtvTextSecondary,
                fontSize = 12.sp
            )
        }

        /* Up to three distinct source names, followed by a count of the rest. */
        val channels = event.sources
            .map { source -> source.name }
            .filter { it.isNotBlank() }
            .distinct()
        // The whole channels row is left out when no source has a non-blank name.
        if (channels.isNotEmpty()) {
            // Example: five distinct names A, B, C, D, E give "A · B · C · +2". With exactly three
            // names the suffix is empty. distinct compares strings exactly, so names that differ
            // only in case count separately.
            val suffix = if (channels.size > 3) " · +${channels.size - 3}" else ""
            Text(
                text = channels.take(3).joinToString(" · ") + suffix,
                color = xtvTextSecondary,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Modal detail view for one event. Both the system dismiss request and the close button call
 * onDismiss, so the caller owns whether the dialog is shown and must stop composing it there.
 */
@Composable
fun LiveEventInformationDialog(
    event: LiveEventDto,
    nowMillis: Long,
    onDismiss: () -> Unit
) {
    // Keyed on event.id, so a different event gets a fresh requester instead of reusing the old
    // one.
    val closeFocus = remember(event.id) { FocusRequester() }
    // Resolved with fixed arguments, so the dialog always gets the same profile. Its scale is
    // applied through graphicsLayer below, which scales drawing without changing the measured
    // layout size.
    val profile = AdaptiveDepthEngine.resolveProfile(focused = true, playing = false)
    val dark = xtvIsDark
    // The artwork is recomputed only when one of these keys changes. A change to any other event
    // field keeps the cached result.
    val artwork = remember(event.id, event.hero.imageUrl, event.hero.artworkKind, event.sport) {
        liveEventEditorialArtwork(event)
    }
    Dialog(onDismissRequest = onDismiss) {
        // Runs inside the dialog's own composition, once the close button carrying closeFocus is
        // attached, and again whenever event.id changes.
        LaunchedEffect(event.id) { closeFocus.requestFocus() }
        // Width is capped at 620dp. With 18dp padding on each side, the content inside can be at
        // most 584dp wide.
        Column(
            modifier = Modifier
                .widthIn(max = 620.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    scaleX = profile.scale.value
                    scaleY = profile.scale.value
                }
                .cinemaSurface(
                    shape = 20.dp,
                    elevated = true,
                    fill = if (dark) CinemaVisuals.panel else xtvSurface.copy(alpha = 0.95f)
                )
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The banner height follows its width at 2.8:1. At the full 584dp width it is about
            // 208.6dp tall. The solid background shows until the artwork draws, or in place of it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2.8f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF102332))
            ) {
                // Crop fills the banner without letterboxing, at the cost of trimming the edges.
                // There is no content description because the title text drawn on top carries the
                // meaning.
                AsyncImage(
                    model = artwork,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize()
                )
                // A scrim drawn over the image and under the texts. Its alpha rises from top to
                // bottom, so it is densest behind the title placed at the bottom edge.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0x300A111C),
                                    Color(0x6B0A111C),
                                    Color(0xEC0A111C)
                                )
                            )
                        )
                )
                // The label takes weight 1f, which pushes the logo to the trailing edge of the top
                // row.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "EVENTOS DEL DÍA",
                        color = Color(0xFF89DBF3),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                        modifier = Modifier.weight(1f)
                    )
                    Image(
                        painter = painterResource(R.drawable.xtv_logo),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .width(65.dp)
                            .height(26.dp)
                    )
                }
                // Drawn last in the Box, so it sits above the scrim. Long titles stop at two lines
                // with an ellipsis.
                Text(
                    text = event.title,
                    color = Color.White,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 26.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(14.dp)
                )
            }

            /* Team crests, shown when at least one badge URL is present. */
            val homeCrest = event.homeBadgeUrl?.takeIf { it.isNotBlank() }
            val awayCrest = event.awayBadgeUrl?.takeIf { it.isNotBlank() }
            // The row appears when at least one crest exists. With only one crest, "VS" is still
            // shown next to it.
            if (homeCrest != null || awayCrest != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .cinemaSurface(12.dp, elevated = true, fill = Color(0x9E0C1928))
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (homeCrest != null) {
                        AsyncImage(
                            model = homeCrest,
                            contentDescription = "Escudo local",
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.size(38.dp)
                        )
                    }
                    Text(
                        text = "  VS  ",
                        color = xtvTextSecondary,
                        fontSize = 11.sp
                    )
                    if (awayCrest != null) {
                        AsyncImage(
                            model = awayCrest,
                            contentDescription = "Escudo visitante",
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.size(38.dp)
                        )
                    }
                }
            }
            // The same summary block used outside the dialog, driven by the same nowMillis.
            LiveEventInformation(event = event, nowMillis = nowMillis)

            /* Assigned channel, with the logo of the matching source when it has one. */
            liveEventBoundBroadcaster(event)?.let { boundLabel ->
                val boundStream = assignedEventStreamId(event)
                // Looks up the source whose streamId equals the assigned stream. The first match
                // wins, and when nothing matches there is no logo. The label itself still comes
                // from liveEventBoundBroadcaster.
                val assignedSource = event.sources.firstOrNull { it.streamId == boundStream }
                val channelLogo = assignedSource?.channelLogoUrl?.takeIf { it.isNotBlank() }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .cinemaSurface(11.dp, elevated = true, fill = Color(0x8A142B3B))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    /* Bound-candidate channel logo when provider included one; optional. */
                    if (channelLogo != null) {
                        AsyncImage(
                            model = channelLogo,
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.size(26.dp)
                        )
                    }
                    // Weight 1f gives the texts the width left after the logo, so the broadcaster
                    // label ellipsizes on one line instead of pushing the row wider.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "CANAL ASIGNADO POR XCE",
                            color = xtvPrimary,
                            fontSize = 10.sp
                        )
                        Text(
                            text = boundLabel,
                            color = xtvTextPrimary,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // Carries closeFocus, so it is the button the LaunchedEffect above focuses.
            XtvButton(
                onClick = onDismiss,
                style = XtvActionStyle.Secondary,
                modifier = Modifier
                    .focusRequester(closeFocus)
                    .fillMaxWidth()
            ) {
                Text("Cerrar")
            }
        }
    }
}

/*
 * Dialog for picking the event moment and sport filters.
 */
@Composable
fun LiveEventFilterDialog(
    moment: String,
    sport: String?,
    sports: List<LiveSportFacetDto>,
    moments: List<String>,
    onDismiss: () -> Unit,
    onSelect: (String, String?) -> Unit,
) {
    // Remembered without a key, so the same requester lives for as long as the dialog stays
    // composed. It is attached to the "ALL" moment button, which always exists because the options
    // list always starts with "ALL".
    val firstFocus = remember { FocusRequester() }
    // Runs once when the dialog enters composition. Later changes to moment or sport do not move
    // focus.
    Dialog(onDismissRequest = onDismiss) {
        LaunchedEffect(Unit) { firstFocus.requestFocus() }
        val dark = xtvIsDark
        val profile = AdaptiveDepthEngine.resolveProfile(
            focused = true,
            playing = false
        )
        // Uses the same scale-through-graphicsLayer and surface treatment as the detail dialog,
        // capped at 560dp wide.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    scaleX = profile.scale.value
                    scaleY = profile.scale.value
                }
                .cinemaSurface(
                    shape = 20.dp,
                    elevated = true,
                    fill = if (dark) CinemaVisuals.panel else xtvSurface.copy(alpha = 0.95f)
                )
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Explorar eventos", color = xtvTextPrimary, fontSize = 22.sp)
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // "ALL" always comes first. Caller entries that are blank or equal to "ALL" are
                // dropped, then duplicates are removed. Example: ["TODAY", "ALL", "", "TODAY",
                // "ON_AIR"] becomes ["ALL", "TODAY", "ON_AIR"].
                val momentOptions = listOf("ALL")
                    .plus(moments.filter { it.isNotBlank() && it != "ALL" })
                    .distinct()
                // Lays the options out two per row. For the example above, the rows are [ALL,
                // TODAY] and [ON_AIR]. A lone last button has weight 1f, so it fills the whole
                // row.
                momentOptions.chunked(2).forEach { pair ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Known moment codes map to Spanish labels. Any other code is shown as the
                        // raw string.
                        pair.forEach { value ->
                            val label = when (value) {
                                "ON_AIR" -> "En vivo"
                                "ANNOUNCED" -> "Anunciados"
                                "ALL" -> "Todos"
                                "TODAY" -> "Hoy"
                                "UPCOMING" -> "Próximos"
                                else -> value
                            }
                            // Picking a moment keeps the current sport, so the two filters change
                            // independently. The button shows as selected, and its label bold,
                            // only when it equals the current moment.
                            XtvButton(
                                onClick = { onSelect(value, sport) },
                                selected = moment == value,
                                style = XtvActionStyle.Quiet,
                                size = XtvActionSize.Compact,
                                modifier = Modifier
                                    .weight(1f)
                                    .then(
                                        if (value == "ALL") {
                                            Modifier.focusRequester(firstFocus)
                                        } else {
                                            Modifier
                                        }
                                    )
                            ) {
                                Text(
                                    text = label,
                                    fontWeight = if (moment == value) FontWeight.Bold else null
                                )
                            }
                        }
                    }
                }
            }
            // The height cap lets a long sport list scroll inside the dialog instead of pushing
            // the close button off screen.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                modifier = Modifier.heightIn(max = 280.dp)
            ) {
                item {
                    // Sends the literal "ALL" as the sport, not null, and keeps the current
                    // moment. This button has no selected flag.
                    XtvButton(
                        onClick = { onSelect(moment, "ALL") },
                        style = XtvActionStyle.Quiet,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Todos los deportes")
                    }
                }
                // Facets with blank ids or ids starting with "region:" are skipped. The remaining
                // ids serve as LazyColumn keys, which must be unique, so the list must not contain
                // two facets with the same id.
                itemsIndexed(
                    sports.filter {
                        it.id.isNotBlank() && !it.id.startsWith("region:")
                    },
                    key = { _, facet -> facet.id }
                ) { _, facet ->
                    XtvButton(
                        onClick = { onSelect(moment, facet.id) },
                        selected = sport == facet.id,
                        style = XtvActionStyle.Quiet,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Shows the facet's label and its count, joined by a middle dot.
                        Text("${facet.name} · ${facet.count}")
                    }
                }
            }
            // Dismisses without calling onSelect, so closing here leaves the current filters as
            // they were.
            XtvButton(
                onClick = onDismiss
            ) {
                Text("Cerrar")
            }
        }
    }
}
