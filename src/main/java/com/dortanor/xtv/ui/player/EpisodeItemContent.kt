/*
 * Draws one episode card in a horizontal lazy row and wires it into the shared focus, position and
 * menu state of the season and episode picker. For each index it works out the episode's title,
 * whether it is the current episode, and how much of it has been watched. It then builds a Card
 * whose look follows the depth profile for its focus state. While on screen, the card registers
 * its FocusRequester, records its vertical window bounds, and reports when it gains focus, all
 * into maps and states it shares with the caller. A click closes the picker and starts playback,
 * and the context input opens a menu anchored to the recorded bounds.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.readableEpisodeTitle
import com.dortanor.xtv.player.SeriesPlaybackContext
import com.dortanor.xtv.ui.components.xtvContextInput
import com.dortanor.xtv.ui.theme.AdaptiveDepthEngine
import com.dortanor.xtv.ui.theme.xtvFocusBackground
import com.dortanor.xtv.ui.theme.xtvSurface

/**
 * Item-content lambda for a lazy list; the maps and states are held by reference, so every write
 * here is seen by the caller and by SeasonItemContent.
 */
internal class EpisodeItemContent(
    private val items: List<EpisodeDto>,
    private val context: SeriesPlaybackContext,
    private val currentEpisodeId: String?,
    private val progress: Map<String, ProgressEntity>,
    private val requesters: MutableMap<String, FocusRequester>,
    private val seasonRequesters: MutableMap<Int, FocusRequester>,
    private val seasonNumber: MutableState<Int?>,
    private val bounds: MutableMap<String, CrossAxisBounds>,
    private val dismiss: (() -> Unit) -> Unit,
    private val onDismiss: () -> Unit,
    private val onPlay: (String, Int) -> Unit,
    private val onMenuChanged: (EpisodeContextMenuState?) -> Unit,
    private val focusedId: MutableState<String?>,
    private val menu: MutableState<EpisodeContextMenuState?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Relies on the lazy list calling this only with an index inside items.
        val episode = items[index]
        val episodeNum = episode.episodeNumber
        val episodeTitle = readableEpisodeTitle(episode.title, context.title)
        val isCurrentEpisode = episode.id == currentEpisodeId
        val episodeId = episode.id
        // Keyed by episodeId so that a slot reused for another episode starts unfocused.
        val hovered = remember(episodeId) { mutableStateOf(false) }
        // The profile depends on both focus and current-episode status and feeds the graphicsLayer
        // transform and the focused border below.
        val profile = AdaptiveDepthEngine.resolveProfile(hovered.value, isCurrentEpisode)
        val episodeProgress = progress[episode.id]
        // Example: progressMs 30000 of durationMs 120000 gives 0.25. A missing entry or a zero
        // duration gives 0, and any overshoot is clamped to 1.
        val progressFraction = episodeProgress
            ?.takeIf { it.durationMs > 0L }
            ?.let { (it.progressMs.toFloat() / it.durationMs).coerceIn(0f, 1f) }
            ?: 0f
        val cardShape = RoundedCornerShape(12.dp)

        // The play action runs only after dismiss has been handed onDismiss, so the picker is
        // asked to close before playback is requested.
        Card(
            onClick = {
                dismiss(onDismiss)
                onPlay(episode.id, episode.episodeNumber)
            },
            modifier =
                Modifier
                    .width(160.dp)
                    .height(134.dp)
                    .focusRequester(requesters.getOrPut(episode.id) { FocusRequester() })
                    .focusProperties {
                        // Moving up returns to the button of the selected season.
                        up = seasonNumber.value?.let { seasonRequesters[it] } ?: FocusRequester.Default
                    }
                    .onFocusChanged {
                        // hasFocus keeps the card raised while a child inside it holds focus.
                        hovered.value = it.isFocused || it.hasFocus
                        // Only focus gain writes here, so focusedId keeps the last focused episode
                        // after focus leaves the row.
                        if (it.isFocused || it.hasFocus) focusedId.value = episode.id
                    }.onGloballyPositioned {
                        // Rewritten on every layout pass and never removed here; boundsFor reads
                        // these entries to anchor the context menu.
                        bounds[episode.id] = CrossAxisBounds(
                            top = it.boundsInWindow().top,
                            bottom = it.boundsInWindow().bottom,
                            height = it.size.height.toFloat(),
                        )
                    }
                    .xtvContextInput(
                        onClick = {
                            dismiss(onDismiss)
                            onPlay(episode.id, episode.episodeNumber)
                        },
                        // xtvContextInput opens the menu only from remote keys, held confirm or the
                        // menu key.
                        onOpenMenu = { _ ->
                            val opened = EpisodeContextMenuState(
                                episodeId = episode.id,
                                episodeNumber = episode.episodeNumber,
                                anchor = boundsFor(episode.id, bounds),
                                openedByKey = true,
                            )
                            menu.value = opened
                            onMenuChanged(opened)
                        },
                    )
                    .graphicsLayer {
                        // Card's own focusedScale is fixed at 1f, so all scaling comes from the
                        // profile.
                        scaleX = profile.scale.value
                        scaleY = profile.scale.value
                    }
                    .semantics {
                        // Uses the currently selected season value rather than a season field of
                        // the episode.
                        contentDescription = "Season ${seasonNumber.value} Episode $episodeNum $episodeTitle"
                    },
            shape = CardDefaults.shape(cardShape),
            colors =
                CardDefaults.colors(
                    containerColor = xtvSurface.copy(alpha = .92f),
                    focusedContainerColor = xtvFocusBackground,
                ),
            scale =
                CardDefaults.scale(
                    focusedScale = 1f,
                ),
            border =
                CardDefaults.border(
                    focusedBorder = profile.border,
                ),
        ) {
            // Receives only values already derived above; clicks and focus stay on the surrounding
            // Card.
            EpisodeCard(
                name = episodeTitle,
                episode = episode,
                context = context,
                selected = isCurrentEpisode,
                number = episodeNum,
                fraction = progressFraction
            )
        }
    }
}
