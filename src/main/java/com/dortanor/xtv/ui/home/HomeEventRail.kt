/*
 * Renders the home screen's "events of the day" rail and a full-screen detail dialog for one
 * event. HomeEventsRail either shows a horizontal list of event cards or, when there are no
 * events, a single refresh placeholder whose message depends on the loading flags. Each card is
 * matched to a channel by slug, ignoring case, and gets its modifier from the caller's tracked
 * function. HomeEventCard turns D-pad Center/Enter presses into short or long selections through
 * HomeSelectGesture, and treats Menu as a context request. HomeEventDetail is a dialog that sizes
 * itself from the window and moves focus to its "Ver en vivo" button once shown.
 */
package com.dortanor.xtv.ui.home

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.ui.sports.SportsContextBackdrop
import com.dortanor.xtv.ui.sports.sportsHeroArtwork
import com.dortanor.xtv.ui.sports.verifiedSportsIdentityBadge
import com.dortanor.xtv.ui.theme.xtvBackground
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvFocusBorder
import com.dortanor.xtv.ui.theme.xtvIsDark
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary

/**
 * Draws the header row, then either the placeholder or the card list. The list state is created
 * here and handed to the caller through register, so the caller can reach the rail's scroll
 * position. A card press calls onSelect and a long press or Menu calls onContext; the placeholder
 * calls onRefresh.
 */
@Composable
fun HomeEventsRail(
    events: List<SportsEventDto>,
    channels: List<SportsHomeChannelDto>,
    mode: String,
    ready: Boolean,
    unavailable: Boolean,
    width: Dp,
    reduced: Boolean,
    tracked: (String) -> Modifier,
    register: (String, LazyListState) -> Unit,
    onSelect: (SportsEventDto) -> Unit,
    onContext: (SportsEventDto) -> Unit,
    onRefresh: () -> Unit
) {
    val state = rememberLazyListState()
    // SideEffect runs after every successful composition, so register receives the same state
    // object again on each recomposition and must tolerate repeated calls.
    SideEffect { register("events", state) }
    Column(Modifier.padding(top = 12.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Eventos del día", Modifier.weight(1f), color = xtvTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // The "updated" tag appears only while there is at least one event, so it never sits
            // beside the placeholder.
            if (events.isNotEmpty()) Text("AGENDA ACTUALIZADA", color = xtvTextSecondary, fontSize = 10.sp)
        }
        HomeRowViewport {
            if (events.isEmpty()) {
                // Branch order sets priority: when ready is false the loading text wins even if
                // unavailable is also true. The CHANNELS_ONLY text shows only when data is ready
                // and available.
                val message = when {
                    !ready -> "Consultando agenda deportiva"
                    unavailable -> "La agenda deportiva no está disponible"
                    mode == "CHANNELS_ONLY" -> "La agenda de eventos aún no está publicada"
                    else -> "No hay eventos confirmados para hoy"
                }
                // Center/Enter refresh on key down and are consumed here.
                val refreshShortcut = remember(onRefresh) {
                    { keyEvent: KeyEvent ->
                        val activation = keyEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
                            keyEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_ENTER
                        // Refresh fires on key down only, so holding the key does not trigger a
                        // second refresh on key up.
                        if (activation && keyEvent.type == KeyEventType.KeyDown) onRefresh()
                        // Returning true for both down and up of these keys consumes them before
                        // the clickable below sees them, so a key press refreshes once, through
                        // this handler only. Clicks from other input still reach clickable.
                        activation
                    }
                }
                val placeholderRadius = 14.dp
                // The outer padding comes before width, so it sits outside the sized area and
                // matches the LazyRow contentPadding (start 32, top 10, bottom 12). That puts the
                // placeholder where the first card would be. Its size matches a card, for example
                // width 320dp gives height 180dp. The "events-refresh" key is different from every
                // "events|" card key.
                Box(
                    tracked("events-refresh")
                        .onPreviewKeyEvent(refreshShortcut)
                        .clickable(onClick = onRefresh)
                        .padding(start = 32.dp, top = 10.dp, bottom = 12.dp)
                        .width(width)
                        .height(width * 9f / 16f)
                        .clip(RoundedCornerShape(placeholderRadius))
                        .background(Brush.linearGradient(listOf(xtvSurface, lerp(xtvSurface, xtvPrimary, 0.10f))))
                        .border(1.dp, xtvPrimary.copy(alpha = 0.20f), RoundedCornerShape(placeholderRadius))
                        .padding(18.dp)
                ) {
                    Column(Modifier.align(Alignment.CenterStart), Arrangement.spacedBy(8.dp)) {
                        Text("XTV SPORTS", color = xtvPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(message, color = xtvTextSecondary, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 3)
                        Text("Actualizar agenda", color = xtvPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                // focusGroup makes the cards one focus group, so D-pad focus moving into the row
                // is treated as entering the group as a whole.
                LazyRow(
                    Modifier.focusGroup(),
                    state = state,
                    contentPadding = PaddingValues(start = 32.dp, top = 10.dp, end = 32.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Keys must be unique, because LazyRow rejects duplicate keys, so eventId must
                    // not repeat within events. The channel is matched on the event's live channel
                    // id; firstOrNull takes the first one, and a missing match passes null.
                    items(events, key = { "events|${it.eventId}" }) { event ->
                        HomeEventCard(
                            event,
                            channels.firstOrNull { it.id == event.liveChannelId },
                            width,
                            reduced,
                            tracked("events|${event.eventId}"),
                            { onSelect(event) },
                            { onContext(event) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one 16:9 event card and turns key presses into select or context actions. HomeMotionEngine
 * supplies the focused scale; the Card's own focus and press scaling is set to 1 so the two do not
 * stack.
 */
@Composable
internal fun HomeEventCard(
    event: SportsEventDto,
    channel: SportsHomeChannelDto?,
    width: Dp,
    reduced: Boolean,
    modifier: Modifier,
    onSelect: () -> Unit,
    onContext: () -> Unit
) {
    // Both the focus flag and the gesture tracker are keyed on eventId, so a composition reused
    // for a different event starts unfocused with a fresh gesture.
    var focused by remember(event.eventId) { mutableStateOf(false) }
    val scale = HomeMotionEngine.cardScale(focused, reduced)
    val selectGesture = remember(event.eventId) { HomeSelectGesture() }
    val playableLive = event.isPlayableLive()
    val displayStatus = homeEventStatus(event)
    val icon = channel?.icon?.trim()?.takeIf { it.startsWith("https://", true) }
    val cardShape = RoundedCornerShape(14.dp)
    val hasBackground = sportsHeroArtwork(event) != null
    // When sportsHeroArtwork returns artwork, text uses fixed light colors instead of the theme
    // colors, because it is drawn over the backdrop image.
    val textColor = if (hasBackground) Color(0xFFF4F9FE) else xtvTextPrimary
    val metaColor = if (hasBackground) Color(0xFFD2E2EC) else xtvTextSecondary
    val dark = xtvIsDark
    // zIndex 2 makes the focused, scaled card draw above its neighbours. The shadow is added only
    // when the card is focused and the theme is dark.
    Card(
        onClick = onSelect,
        modifier = modifier
            .width(width)
            .height(width * 9f / 16f)
            .zIndex(if (focused) 2f else 0f)
            .graphicsLayer { scaleX = scale.value; scaleY = scale.value; shadowElevation = if (focused && dark) 8.dp.toPx() else 0f }
            .onFocusChanged { focused = it.hasFocus; if (!focused) selectGesture.reset() }
            .onPreviewKeyEvent { nativeEvent ->
                val activation = nativeEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
                    nativeEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_ENTER
                // Every Center/Enter event goes to the gesture tracker and is consumed, so the
                // Card's onClick does not also fire from these keys. onClick remains for other
                // input.
                if (activation) {
                    when (
                        if (nativeEvent.type == KeyEventType.KeyDown) {
                            // Key down passes its time and whether it is an auto-repeat. Up passes
                            // only its time. Either call may return an action or nothing.
                            selectGesture.down(nativeEvent.nativeKeyEvent.eventTime, nativeEvent.nativeKeyEvent.repeatCount > 0)
                        } else {
                            selectGesture.up(nativeEvent.nativeKeyEvent.eventTime)
                        }
                    ) {
                        // SHORT and LONG come from the tracker's timing. Any other result leaves
                        // the event consumed with no action.
                        HomeSelectGesture.Action.SHORT -> onSelect()
                        HomeSelectGesture.Action.LONG -> onContext()
                        else -> Unit
                    }
                    true
                } else if (nativeEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_MENU) {
                    // Menu opens the context action on key down only and consumes both down and
                    // up.
                    if (nativeEvent.type == KeyEventType.KeyDown) onContext()
                    true
                } else false
            }
            .semantics { contentDescription = event.title },
        shape = CardDefaults.shape(cardShape),
        colors = CardDefaults.colors(containerColor = xtvSurface, focusedContainerColor = xtvFocusBackground),
        scale = CardDefaults.scale(focusedScale = 1f, pressedScale = 1f),
        border = CardDefaults.border(
            focusedBorder = Border(
                BorderStroke(if (dark) 1.5.dp else 1.2.dp, if (dark) xtvFocusBorder else xtvPrimary),
                shape = cardShape
            )
        )
    ) {
        Box(Modifier.fillMaxSize()) {
            // The backdrop fills the card behind everything else, and the 2dp primary-color strip
            // then marks the top edge.
            SportsContextBackdrop(event, Modifier.matchParentSize())
            Box(Modifier.fillMaxWidth().height(2.dp).align(Alignment.TopCenter).background(xtvPrimary.copy(alpha = 0.56f)))
            // SpaceBetween pins the meta row to the top and the time row to the bottom, with the
            // title block between them.
            Column(Modifier.fillMaxSize().padding(13.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    AsyncImage(icon, null, Modifier.size(25.dp).clip(RoundedCornerShape(7.dp)).background(xtvBackground.copy(alpha = 0.50f)), contentScale = ContentScale.Fit)
                    Spacer(Modifier.width(7.dp))
                }
                // Shows the competition when it is not blank; otherwise it falls back to the
                // sport.
                Text(event.competition?.takeIf(String::isNotBlank) ?: event.sport, Modifier.weight(1f), color = metaColor, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The when is used as a value, so it must cover every HomeEventStatus. Adding a
                // status needs a new branch here.
                val status = when (displayStatus) {
                    HomeEventStatus.LIVE -> "EN VIVO" to Color(0xFF77D89F)
                    HomeEventStatus.UPCOMING -> "PRÓXIMO" to xtvPrimary
                    HomeEventStatus.UNCONFIRMED -> "POR CONFIRMAR" to xtvPrimary
                }
                Text(status.first, color = status.second, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                val homeBadge = verifiedSportsIdentityBadge(event.homeBadgeUrl)
                val awayBadge = verifiedSportsIdentityBadge(event.awayBadgeUrl)
                // The badge row appears when at least one badge passes verification. "VS" is shown
                // only when both do, so a single badge stands alone.
                if (homeBadge != null || awayBadge != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        homeBadge?.let {
                            AsyncImage(
                                model = it,
                                contentDescription = event.home,
                                modifier = Modifier.size(29.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                        if (homeBadge != null && awayBadge != null) {
                            Text("VS", color = xtvPrimary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                        awayBadge?.let {
                            AsyncImage(
                                model = it,
                                contentDescription = event.away,
                                modifier = Modifier.size(29.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                }
                Text(homeEventDisplayTitle(event), color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The signal line shows only when a channel matched and its name is not blank. The
                // name is trimmed before display.
                channel?.name?.takeIf(String::isNotBlank)?.let { Text("SEÑAL: ${it.trim()}", color = metaColor, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(homeEventTimeLabel(event.startTime), color = metaColor, fontSize = 11.sp, maxLines = 1)
                // The call-to-action text follows isPlayableLive, not the displayed status. The
                // same event can show "EN VIVO" with a "DETALLES" label if the two disagree.
                Text(if (playableLive) "VER EN VIVO" else "DETALLES", color = xtvPrimary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            }
        }
    }
}

/**
 * Shows a modal detail for one event, with a single focusable "Ver en vivo" button that calls
 * onLive. Back, or any other dismiss request, calls onClose. Clicking outside does not dismiss it.
 */
@Composable
fun HomeEventDetail(event: SportsEventDto, onClose: () -> Unit, onLive: () -> Unit) {
    // The requester is keyed on eventId, so a dialog shown for another event gets a new requester
    // and a new focus request.
    val firstFocus = remember(event.eventId) { FocusRequester() }
    // usePlatformDefaultWidth is off so the content can fill the whole window and size the panel
    // from the window's own constraints.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.40f))) {
            // At 580dp and wider the panel sits at the center-start and uses 60% of the width,
            // capped at 1000dp. Below that it is 94% wide and pinned to the top.
            val wide = maxWidth >= 580.dp
            val hero = 16f / 9f
            // Height keeps a 16:9 ratio within a cap. At 1280dp by 720dp the width is 768dp and
            // the height is 432dp, under the 604.8dp cap. At 400dp wide the width is 376dp and the
            // height is 211.5dp, unless 92% of the height is smaller.
            Box(
                Modifier.align(if (wide) Alignment.CenterStart else Alignment.TopCenter)
                    .padding(horizontal = if (wide) 18.dp else 12.dp, vertical = if (wide) 22.dp else 12.dp)
                    .width(if (wide) maxWidth.times(0.60f).coerceAtMost(1000.dp) else maxWidth.times(0.94f))
                    .height(if (wide) (maxWidth * 0.60f / hero).coerceAtMost(maxHeight * 0.84f) else (maxWidth * 0.94f / hero).coerceAtMost(maxHeight * 0.92f))
                    .clip(RoundedCornerShape(18.dp))
                    .background(xtvSurface.copy(alpha = 0.96f))
                    .border(1.dp, xtvPrimary.copy(alpha = 0.42f), RoundedCornerShape(18.dp))
            ) {
                SportsContextBackdrop(event, Modifier.matchParentSize())
                // The dark gradient over the backdrop keeps the fixed light title readable
                // whatever the artwork is.
                Box(Modifier.matchParentSize().background(Brush.linearGradient(listOf(Color.Black.copy(alpha = 0.48f), Color.Black.copy(alpha = 0.74f)))))
                Column(Modifier.fillMaxSize().padding(18.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("XTV SPORTS", Modifier.weight(1f), color = xtvPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // This card is the dialog's only focus target and the one firstFocus
                        // points at.
                        Card(onClick = onLive, modifier = Modifier.focusRequester(firstFocus), shape = CardDefaults.shape(CircleShape)) {
                            Text("Ver en vivo", Modifier.padding(horizontal = 16.dp, vertical = 7.dp), fontSize = 12.sp)
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        val homeBadge = verifiedSportsIdentityBadge(event.homeBadgeUrl)
                        val awayBadge = verifiedSportsIdentityBadge(event.awayBadgeUrl)
                        if (homeBadge != null || awayBadge != null) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                homeBadge?.let {
                                    AsyncImage(
                                        it,
                                        event.home,
                                        Modifier.size(42.dp),
                                        contentScale = ContentScale.Fit
                                    )
                                }
                                if (homeBadge != null && awayBadge != null) {
                                    Text("VS", color = xtvPrimary, fontWeight = FontWeight.ExtraBold)
                                }
                                awayBadge?.let {
                                    AsyncImage(
                                        it,
                                        event.away,
                                        Modifier.size(42.dp),
                                        contentScale = ContentScale.Fit
                                    )
                                }
                            }
                        }
                        // The full event.title is shown here, up to three lines, where the card
                        // uses homeEventDisplayTitle.
                        Text(event.title, color = Color(0xFFF4F9FE), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 29.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        // The time turns green when isPlayableLive is true and uses the primary
                        // color otherwise.
                        Text(homeEventTimeLabel(event.startTime), color = if (event.isPlayableLive()) Color(0xFF77D89F) else xtvPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // Move focus into the dialog once it is shown.
        LaunchedEffect(event.eventId) { runCatching { firstFocus.requestFocus() } }
    }
}
