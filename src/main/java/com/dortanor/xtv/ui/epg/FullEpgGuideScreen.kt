/*
 * The full programme guide opened from the live screen: a six-hour timeline for every channel of
 * the current list, drawn by FullEpgGuideBoxContent, above an information strip for the chosen
 * channel and programme. The window starts at the half hour before now and the clock is refreshed
 * every 30 seconds. Back closes the guide. Channel locks and PIN prompts raised from the rows'
 * menus are shown here through XtvProfilesViewModel.
 */
package com.dortanor.xtv.ui.epg

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.paging.compose.LazyPagingItems
import androidx.tv.material3.Text
import com.dortanor.xtv.data.XtvScheduleTime
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.settings.XtvProfileProtectionDialog
import com.dortanor.xtv.ui.settings.XtvProfilesViewModel
import com.dortanor.xtv.ui.theme.xtvBackground
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Accent of the guide's header labels, time marks and "now" line. */
internal val GuideCyan: Color @Composable get() = xtvPrimary

/** Half-hour label of the guide header, as a clock time in the schedule's zone. */
internal fun guideTime(epochMillis: Long): String = XtvScheduleTime.clock(epochMillis)

/**
 * Owns the state the guide shares across rows: the clock, the window start, the list and timeline
 * scroll states, the highlighted channel and programme, and the focus requester of the tune
 * button. It hands all of these to FullEpgGuideBoxContent. Rows write the highlight states and the
 * information strip below reads them. The dialogs at the end overlay everything else.
 */
@Composable
internal fun FullEpgGuideScreen(
    channels: LazyPagingItems<ChannelEntity>,
    epgByChannel: Map<String, List<LiveEpgProgramDto>>,
    epgFailures: Set<String>,
    favoriteIds: Set<String>,
    playingChannelId: String?,
    now: Long,
    onEpgNeeded: (String) -> Unit,
    onEpgRetry: (String) -> Unit,
    onTuneChannel: (ChannelEntity) -> Unit,
    onToggleFavorite: (ChannelEntity) -> Unit,
    onFocusedChannel: (ChannelEntity) -> Unit,
    onBack: () -> Unit,
    protection: XtvProfilesViewModel = hiltViewModel(),
) {
    // While the guide is in composition, system back goes to onBack.
    BackHandler(onBack = onBack)
    // These six flows from protection drive the lock dialog and the PIN dialog at the end. Each
    // new value recomposes the screen.
    val lockEditor by protection.lockEditor.collectAsState()
    val profiles by protection.profiles.collectAsState()
    val busy by protection.busy.collectAsState()
    val pinVisible by protection.pinVisible.collectAsState()
    val pinError by protection.pinError.collectAsState()
    val pinTitle by protection.pinTitle.collectAsState()

    // The window starts at the half hour at or before now, and the clock follows the screen's now.
    val nowState = remember { mutableLongStateOf(now) }
    // The window start is rounded down to a multiple of 1_800_000 ms (30 minutes) of epoch time.
    // For example, now = 6_000_000 gives 6_000_000 − 600_000 = 5_400_000. It is remembered without
    // a key, so it stays fixed while the guide is open even as now moves on.
    val windowStart = remember { mutableLongStateOf(now - now % 1_800_000L) }
    // Each new now from the caller overwrites the clock, even if it is earlier than the stored
    // value.
    LaunchedEffect(now) { nowState.longValue = now }
    // The loop waits 30 seconds before each update. maxOf keeps the ticking clock from stepping
    // backwards. The loop is cancelled when the guide leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000L)
            nowState.longValue = maxOf(nowState.longValue, System.currentTimeMillis())
        }
    }
    // The list state and the scroll state are created here so they survive recompositions of the
    // box content. The one ScrollState instance is handed down as sharedTimelineScroll.
    val channelsState = rememberLazyListState()
    val timelineScroll = rememberScrollState()
    // Coroutines launched from the row menus run in this scope and are cancelled when the guide
    // leaves composition.
    val menuScope = rememberCoroutineScope()
    // Both highlights start as null, which shows the prompt text and disables the tune button
    // until a row writes them.
    val highlightedChannel = remember { mutableStateOf<ChannelEntity?>(null) }
    val highlightedProgram = remember { mutableStateOf<LiveEpgProgramDto?>(null) }
    // Attached to the tune button below. It is also passed to the rows so they can move focus to
    // that button.
    val infoFocus = remember { FocusRequester() }

    Column(
        modifier = Modifier.fillMaxSize().background(xtvBackground).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("GUÍA DE PROGRAMACIÓN", color = GuideCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
        // BoxWithConstraints exposes maxWidth; below 960dp the content uses its compact layout.
        // weight(1f) gives the guide all the height left after the heading and the information
        // strip.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // channelKey uses peek, so computing a key does not trigger a page load. An unloaded
            // slot gets the key "slot_<index>". getChannel reads through channels[index], which
            // lets LazyPagingItems load pages as rows are reached.
            val content = FullEpgGuideBoxContent(
                compact = maxWidth < 960.dp,
                now = nowState,
                windowStart = windowStart,
                channelsState = channelsState,
                channelsCount = channels.itemCount,
                channelKey = { index -> channels.peek(index)?.streamId ?: "slot_$index" },
                getChannel = { index -> channels[index] },
                onEpgNeeded = onEpgNeeded,
                epgByChannel = epgByChannel,
                favoriteIds = favoriteIds,
                protection = protection,
                onTuneChannel = onTuneChannel,
                onToggleFavorite = onToggleFavorite,
                menuScope = menuScope,
                onFocusedChannel = onFocusedChannel,
                playingChannelId = playingChannelId.orEmpty(),
                sharedTimelineScroll = timelineScroll,
                epgFailures = epgFailures,
                onEpgRetry = onEpgRetry,
                highlightedChannel = highlightedChannel,
                highlightedProgram = highlightedProgram,
                infoFocus = infoFocus,
            )
            // FullEpgGuideBoxContent returns a function of the box scope. Calling it with this
            // draws the guide inside the measured box.
            content(this)
        }
        // Information on the chosen channel and programme; its tune button receives infoFocus.
        val channel = highlightedChannel.value
        // These .value reads subscribe the information strip to the highlights, so it redraws when
        // a row changes them.
        val program = highlightedProgram.value
        Row(
            modifier = Modifier.fillMaxWidth().background(xtvSurface, RoundedCornerShape(10.dp)).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // The title falls back from the programme title to the channel name, then to the
                // prompt.
                Text(
                    text = program?.title ?: channel?.name ?: "Elige un programa",
                    color = xtvTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With a programme, the line reads "<channel>  ·  <start> – <end>". The channel
                // part is blank if no channel is highlighted. Without a programme, the usage hint
                // is shown instead.
                Text(
                    text = program?.let { "${channel?.name.orEmpty()}  ·  ${formatIso(it.start)} – ${formatIso(it.end)}" }
                        ?: "OK sobre un programa para ver su información · Mantén OK para opciones",
                    color = xtvTextSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The description is shown only when it is not blank, cut at two lines.
                program?.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = xtvTextSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // The button is disabled until a channel is highlighted, and it tunes that channel. It
            // stays enabled when the channel is already playing; only its label changes.
            XtvButton(
                onClick = { channel?.let(onTuneChannel) },
                enabled = channel != null,
                modifier = Modifier.focusRequester(infoFocus),
            ) {
                // The label compares the highlighted channel's streamId with playingChannelId.
                Text(if (channel != null && channel.streamId == playingChannelId) "Ya reproduciendo" else "Sintonizar canal")
            }
        }
    }

    // The lock editor dialog stays up while lockEditor holds a target. Dismissal and lock requests
    // go back to protection with that same target.
    lockEditor?.let { target ->
        XtvProfileProtectionDialog(
            target,
            profiles,
            busy,
            { protection.dismissLock() },
            { ids, confirmation -> protection.requestLock(target, ids, confirmation) },
        )
    }
    // The PIN dialog shows while pinVisible is true. The entered PIN goes to protection.submitPin
    // and dismissal goes to dismissPin.
    if (pinVisible) {
        AdultPinDialog(busy, pinError, { protection.submitPin(it) }, { protection.dismissPin() }, pinTitle)
    }
}

/** One channel row of the full guide, drawn by FullEpgChannelRowContent. */
@Composable
internal fun LazyItemScope.FullEpgGuideRow(
    index: Int,
    channel: ChannelEntity?,
    epgByChannel: Map<String, List<LiveEpgProgramDto>>,
    favoriteIds: Set<String>,
    protection: XtvProfilesViewModel,
    onEpgNeeded: (String) -> Unit,
    onTuneChannel: (ChannelEntity) -> Unit,
    onToggleFavorite: (ChannelEntity) -> Unit,
    menuScope: CoroutineScope,
    onFocusedChannel: (ChannelEntity) -> Unit,
    playingChannelId: String,
    sharedTimelineScroll: ScrollState,
    epgFailures: Set<String>,
    onEpgRetry: (String) -> Unit,
    highlightedChannel: MutableState<ChannelEntity?>,
    highlightedProgram: MutableState<LiveEpgProgramDto?>,
    infoFocus: FocusRequester,
    windowStart: MutableLongState,
    now: MutableLongState,
    contentWidth: Dp,
    leftWidth: Dp,
    nowOffset: Dp,
) {
    // FullEpgChannelRowContent returns a function that is applied here to the item scope and
    // index. Its getChannel ignores the index and returns this row's channel, which may be null.
    // contentWidth becomes the timeline width and nowOffset becomes the position of the now
    // marker.
    FullEpgChannelRowContent(
        getChannel = { channel },
        onEpgNeeded = onEpgNeeded,
        epgByChannel = epgByChannel,
        windowStart = windowStart,
        favoriteIds = favoriteIds,
        protection = protection,
        onTuneChannel = onTuneChannel,
        onToggleFavorite = onToggleFavorite,
        menuScope = menuScope,
        sharedTimelineScroll = sharedTimelineScroll,
        highlightedChannel = highlightedChannel,
        highlightedProgram = highlightedProgram,
        infoFocus = infoFocus,
        leftWidth = leftWidth,
        onFocusedChannel = onFocusedChannel,
        playingChannelId = playingChannelId,
        timelineWidth = contentWidth,
        epgFailures = epgFailures,
        onEpgRetry = onEpgRetry,
        nowMarker = nowOffset,
        now = now,
    )(this, index)
}
