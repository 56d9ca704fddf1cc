/*
 * Draws a quick channel-switch panel over the player, anchored at the bottom-left, with a
 * scrollable channel list on one side and EPG details for the focused channel on the other.
 * Closing the panel and picking a channel both go through the caller's dismiss callback. Each call
 * passes a block that first resumes or tunes playback and then restores the overlay hide policy
 * with the player's focus targets. Focus moves in one direction: each row writes its streamId into
 * quickFocusedId, and the caller supplies focusedQuick, quickCurrent, quickPrograms and quickNext,
 * which the detail column only reads.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dortanor.xtv.data.livePresentation
import com.dortanor.xtv.data.readableMetadata
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.epg.LiveFavoritesViewModel
import com.dortanor.xtv.ui.theme.xtvFocusBorder
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvTypography

import java.time.Instant
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineScope

/**
 * Quick channel switch sheet: channel list on the left, EPG context of the focused channel on the right.
 */
@Composable
internal fun BoxScope.QuickSwitchSheetContent(
    dismiss: (() -> Unit) -> Unit,
    quickWidth: Dp,
    quickHeight: Dp,
    quickSurface: Color,
    quickLayout: FullscreenLiveGuideLayout,
    quickListState: LazyListState,
    channels: List<ChannelEntity>,
    state: State<PlayerUiState>,
    playingQuickIndex: Int,
    coordinator: PlaybackCoordinator,
    canReturnToLivePreview: Boolean,
    scope: CoroutineScope,
    hasTracks: Boolean,
    liveFavorites: LiveFavoritesViewModel,
    favoriteIds: State<Set<String>>,
    drawerCloseFocusRequester: FocusRequester,
    presentation: MutableState<PlayerPresentationState>,
    progressFocusRequester: FocusRequester,
    playFocusRequester: FocusRequester,
    audioFocusRequester: FocusRequester,
    hudFocusRequester: FocusRequester,
    formatFocusRequester: FocusRequester,
    channelsFocusRequester: FocusRequester,
    exploreFocusRequester: FocusRequester,
    liveGuide: State<PlayerLiveGuideState>,
    browse: PlayerBrowseViewModel,
    quickFocusRequester: FocusRequester,
    quickFocusedId: MutableState<String?>,
    focusedQuick: ChannelEntity?,
    quickCurrent: LiveEpgProgramDto?,
    quickPrograms: List<LiveEpgProgramDto>?,
    quickNext: LiveEpgProgramDto?,
    localClock: DateTimeFormatter,
) {
    // Only the top-end corner is rounded, and clip and border use the same shape so the border
    // follows the clipped corner. The surface alpha comes from the layout object, so different
    // layouts can make the panel more or less transparent.
    Box(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .width(quickWidth)
            .height(quickHeight)
            .clip(RoundedCornerShape(topEnd = 18.dp))
            .background(quickSurface.copy(alpha = quickLayout.surfaceAlpha))
            .border(1.dp, xtvFocusBorder.copy(alpha = 0.24f), RoundedCornerShape(topEnd = 18.dp))
            .padding(16.dp)
    ) {
        // The list and the details share the row width in the ratio channelListWeight to
        // detailsWeight, with 15dp between them.
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(15.dp)) {
            Column(Modifier.weight(quickLayout.channelListWeight)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("CAMBIO RÁPIDO", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // The close button does not hide the panel itself. It hands dismiss a block
                    // that resumes playback from a snapshot of the current player state and then
                    // re-arms the hide policy.
                    XtvButton(
                        onClick = {
                            dismiss {
                                // liveReturnAvailable forwards canReturnToLivePreview, so the
                                // coordinator decides how to resume depending on whether a return
                                // to live preview is possible.
                                coordinator.resumeAfterChannelPicker(
                                    state = state.value,
                                    liveReturnAvailable = canReturnToLivePreview,
                                )
                                // This is the same closeGuide call used when a channel is
                                // selected, with identical focus requesters, so both exits leave
                                // the overlay in the same focus and auto-hide setup.
                                closeGuide(
                                    presentation,
                                    canReturnToLivePreview,
                                    coordinator,
                                    state,
                                    progressFocusRequester,
                                    playFocusRequester,
                                    hasTracks,
                                    audioFocusRequester,
                                    hudFocusRequester,
                                    formatFocusRequester,
                                    channelsFocusRequester,
                                    exploreFocusRequester,
                                    scope,
                                )
                            }
                        },
                        modifier = Modifier.focusRequester(drawerCloseFocusRequester),
                    ) { Text("CERRAR", fontSize = 11.sp) }
                }
                Spacer(Modifier.height(9.dp))
                Text("↑↓ Explorar  ·  OK Sintonizar  ·  Atrás Volver", color = xtvTextSecondary, fontSize = 11.sp)
                Spacer(Modifier.height(10.dp))
                // The loading message and the error block are checked separately, so both can show
                // at once if the guide state reports loading and an error together.
                if (liveGuide.value.loading) Text("Consultando canales…", color = xtvTextSecondary)
                liveGuide.value.error?.let {
                    Text(it, color = xtvTextSecondary, style = xtvTypography.bodySmall)
                    // Retry calls loadLiveChannels with true. The result comes back through
                    // liveGuide, which recomposes this panel.
                    XtvButton({ browse.loadLiveChannels(true) }) { Text("REINTENTAR", fontSize = 12.sp) }
                }
                // weight(1f) lets the list take all the height left under the header, hint and any
                // loading or error lines.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .safeFocusRestorer(),
                    state = quickListState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Rows are keyed by streamId so each row keeps its identity when the channel
                    // list changes. Compose rejects duplicate keys, so streamIds must be unique
                    // within channels. One row renderer serves every index; only the row whose
                    // index equals playingQuickIndex gets quickFocusRequester, so requesting that
                    // focus lands on the channel now playing. Selecting a row tunes its channel
                    // through dismiss and then closes the guide.
                    val quickItem = TvPlayerOverlayQuickItem(
                        channels, playingQuickIndex, quickFocusRequester, quickLayout, dismiss, coordinator, state,
                        canReturnToLivePreview, scope, hasTracks, liveFavorites, quickFocusedId, presentation,
                        progressFocusRequester, playFocusRequester, audioFocusRequester, hudFocusRequester,
                        formatFocusRequester, channelsFocusRequester, exploreFocusRequester, favoriteIds,
                    )
                    items(channels.size, key = { channels[it].streamId }) { idx ->
                        quickItem(this, idx)
                    }
                }
            }
            // fillMaxSize with the details weight lets this column span the full panel height
            // beside the list.
            Column(
                Modifier
                    .weight(quickLayout.detailsWeight)
                    .fillMaxSize()
                    .background(xtvSurface.copy(alpha = .28f), RoundedCornerShape(12.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text("GUÍA CONTEXTUAL", color = xtvPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // The channel name is shown through livePresentation().name rather than raw.
                // When no channel has focus, a prompt asks the user to pick one.
                Text(focusedQuick?.name?.livePresentation()?.name ?: "Selecciona un canal", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                // The label and its color come from the same check. The text turns green and reads
                // as playing only when the focused channel's streamId equals the player's
                // contentId.
                Text(if (focusedQuick?.streamId == state.value.contentId) "● REPRODUCIENDO" else "Canal enfocado · sin sintonizar", color = if (focusedQuick?.streamId == state.value.contentId) Color(0xFF38DC90) else xtvFocusBorder, fontSize = 11.sp)
                Text("AHORA", color = xtvPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // The fallback order matters. The current title is shown first, and a null
                // quickPrograms means the guide is still loading. Otherwise the program error is
                // shown, then a generic "unavailable" message. For example, an empty program list
                // with no error shows "Programación no disponible".
                Text(quickCurrent?.title?.let { readableMetadata(it) } ?: if (quickPrograms == null) "Consultando EPG…" else liveGuide.value.programError ?: "Programación no disponible", color = Color.White, fontSize = 13.sp, maxLines = 2)
                // Start and end are parsed as ISO-8601 instants and formatted with localClock. Any
                // parse or format failure is caught by runCatching and shows an empty line instead
                // of failing composition.
                quickCurrent?.let { program -> Text(runCatching { "${localClock.format(Instant.parse(program.start))} – ${localClock.format(Instant.parse(program.end))}" }.getOrDefault(""), color = xtvTextSecondary, fontSize = 11.sp) }
                Text("SIGUIENTE", color = xtvPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // Unlike the current-program line, this line does not separate loading from
                // missing data. A null next program always shows the same fallback text.
                Text(quickNext?.title?.let { readableMetadata(it) } ?: "Sin datos adicionales", color = Color.White, fontSize = 13.sp, maxLines = 2)
                // The weighted spacer takes the leftover height, which pins the favorites hint to
                // the bottom of the column.
                Spacer(Modifier.weight(1f))
                // This column only shows the hint. Rows get liveFavorites and their isFavorite
                // flag, and adding or removing favorites is handled there.
                Text("Mantén OK para añadir o quitar de Mi lista.", color = xtvTextSecondary, fontSize = 11.sp)
            }
        }
    }
}
