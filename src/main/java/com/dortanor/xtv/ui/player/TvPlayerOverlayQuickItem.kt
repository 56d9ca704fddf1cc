/*
 * Renders one row of the player's quick channel guide as a lazy-list item. The row's channel is
 * looked up in channels by index, and the row counts as selected when its streamId equals the
 * contentId in the current player state. A click hands dismiss a callback that requests live
 * playback of the row's channel and then closes the guide. A long click toggles the channel in
 * liveFavorites. When a row gains focus, it writes its channel id into shared state.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlayerUiState
import com.dortanor.xtv.ui.epg.LiveFavoritesViewModel
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvSurface
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every collaborator a row needs, so invoke only takes the list index and one instance can
 * serve every row of the list.
 */
@Suppress("FunctionName")
internal class TvPlayerOverlayQuickItem(
    private val channels: List<ChannelEntity>,
    private val playingQuickIndex: Int,
    private val quickFocusRequester: FocusRequester,
    private val quickLayout: FullscreenLiveGuideLayout,
    private val dismiss: (() -> Unit) -> Unit,
    private val coordinator: PlaybackCoordinator,
    private val stateDelegate: State<PlayerUiState>,
    private val canReturnToLivePreview: Boolean,
    private val scope: CoroutineScope,
    private val hasTracks: Boolean,
    private val liveFavorites: LiveFavoritesViewModel,
    private val quickFocusedIdDelegate: MutableState<String?>,
    private val presentationDelegate: MutableState<PlayerPresentationState>,
    private val progressFocusRequester: FocusRequester,
    private val playFocusRequester: FocusRequester,
    private val audioFocusRequester: FocusRequester,
    private val hudFocusRequester: FocusRequester,
    private val formatFocusRequester: FocusRequester,
    private val channelsFocusRequester: FocusRequester,
    private val exploreFocusRequester: FocusRequester,
    private val favoriteIdsDelegate: State<Set<String>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within the bounds of channels; an index outside them throws.
        val ch = channels[index]
        // Reading stateDelegate.value during composition makes the row recompose when the playing
        // contentId changes, so the highlight moves with playback.
        val selected = ch.streamId == stateDelegate.value.contentId

        // Only the row whose index equals playingQuickIndex carries quickFocusRequester, so a
        // focus request on it lands on the playing channel; if playingQuickIndex matches no row,
        // no row carries it.
        val rowModifier = Modifier
            .then(if (index == playingQuickIndex) Modifier.focusRequester(quickFocusRequester) else Modifier)
            .fillMaxWidth()
            .height(quickLayout.rowHeightDp.dp)
        // Keyed on ch, so the lambda is rebuilt only when the row's channel changes.
        val onFocusChanged = remember(ch) {
            { focusState: FocusState ->
                if (focusState.isFocused) {
                    // Only gaining focus writes the id; losing focus leaves the last focused id in
                    // place.
                    quickFocusedIdDelegate.value = ch.streamId
                }
            }
        }

        // The click lambda is remembered against the values it captures, and the long-click lambda
        // against liveFavorites and ch. The container color depends on selected: selected rows get
        // a fixed half-transparent color, other rows a faint surface tint, and every focused row
        // gets the same focus tint.
        Card(
            onClick = remember(
                dismiss,
                coordinator,
                ch,
                stateDelegate,
                canReturnToLivePreview,
                this@TvPlayerOverlayQuickItem.scope,
                hasTracks,
            ) {
                {
                    // The work is passed to dismiss as a callback rather than run here, so when it
                    // runs is up to dismiss.
                    dismiss {
                        // Playback of the channel is requested fullscreen with the
                        // QUICK_GUIDE origin tag, before the guide is closed.
                        coordinator.requestLive(
                            channelId = ch.streamId,
                            title = ch.name,
                            fullscreen = true,
                            origin = "QUICK_GUIDE",
                        )
                        // closeGuide receives the presentation state, the return flag and the
                        // overlay's focus requesters, so it can decide where focus goes after the
                        // guide closes.
                        closeGuide(
                            presentationDelegate,
                            canReturnToLivePreview,
                            coordinator,
                            stateDelegate,
                            progressFocusRequester,
                            playFocusRequester,
                            hasTracks,
                            audioFocusRequester,
                            hudFocusRequester,
                            formatFocusRequester,
                            channelsFocusRequester,
                            exploreFocusRequester,
                            this@TvPlayerOverlayQuickItem.scope,
                        )
                    }
                }
            },
            onLongClick = remember(liveFavorites, ch) {
                { liveFavorites.toggle(ch) }
            },
            modifier = rowModifier.onFocusChanged(onFocusChanged),
            colors = CardDefaults.colors(
                containerColor = if (selected) Color(0xFF163B30).copy(alpha = 0.5f) else xtvSurface.copy(alpha = 0.35f),
                focusedContainerColor = xtvFocusBackground.copy(alpha = 0.28f),
            )
        ) {
            // The content gets the same selected flag and layout as the card, so the card's colors
            // and the row's text stay consistent.
            TvPlayerOverlayQuickContent(
                channel = ch,
                layout = quickLayout,
                selected = selected,
                favoriteIdsDelegate = favoriteIdsDelegate,
            )
        }
    }
}
