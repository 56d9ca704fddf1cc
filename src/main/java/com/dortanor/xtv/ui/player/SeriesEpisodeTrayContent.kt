/*
 * Draws the episode tray shown during series playback: a header with the series title and season
 * chips, a row of episode cards for the chosen season, and a context menu over a long-pressed
 * card. The class keeps no state of its own. The season number, focused id, menu state, focus
 * requesters and card bounds all belong to the caller, and this code reads and writes them. Each
 * card records its on-screen rect into bounds at layout, and a long press reads that rect to place
 * the menu. Starting playback always goes through the dismiss wrapper, which receives a callback
 * that calls onDismiss and then onPlay.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.ProgressEntity
import com.dortanor.xtv.data.network.EpisodeDto
import com.dortanor.xtv.data.network.SeriesSeasonDto
import com.dortanor.xtv.data.readableEpisodeTitle
import com.dortanor.xtv.player.SeriesPlaybackContext
import com.dortanor.xtv.ui.components.XtvPill
import com.dortanor.xtv.ui.components.XtvContextMenu
import com.dortanor.xtv.ui.components.XtvMenuAction
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * requesters must hold an entry for every episode id, and seasonRequesters one for every season
 * number, because requireNotNull throws during composition when an entry is missing.
 */
internal class SeriesEpisodeTrayContent(
    private val surface: Color,
    private val episodes: List<EpisodeDto>,
    private val row: LazyListState,
    private val context: SeriesPlaybackContext,
    private val currentEpisodeId: String?,
    private val progress: Map<String, ProgressEntity>,
    private val requesters: Map<String, FocusRequester>,
    private val seasonRequesters: Map<Int, FocusRequester>,
    private val seasonNumberState: MutableState<Int?>,
    private val bounds: MutableMap<String, Rect>,
    private val onDismiss: () -> Unit,
    private val onPlay: (String, Boolean) -> Unit,
    private val onMenuChanged: (Boolean) -> Unit,
    private val seasonRow: LazyListState,
    private val seasons: List<SeriesSeasonDto>,
    private val focusedIdState: MutableState<String?>,
    private val menuState: MutableState<EpisodeTrayMenu?>,
    private val scope: CoroutineScope,
) {
    private fun closeMenu() = com.dortanor.xtv.ui.player.closeMenu(onMenuChanged, scope, menuState, requesters)

    /**
     * Composes the header, then either the empty message or the card row, and then the menu
     * overlay. The overlay appears only while menuState holds an entry whose id context.find can
     * resolve.
     */
    @Composable
    operator fun invoke(
        boxScope: BoxScope,
        dismiss: (() -> Unit) -> Unit
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier
                .fillMaxWidth()
                .background(trayGradient(surface))
                .padding(
                    start = 28.dp,
                    end = 28.dp,
                    bottom = 16.dp,
                    top = 8.dp
                )
        ) {
            // The header is a fixed 44dp high, and its weights give the title 35% of the width and
            // the chips 65%.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
            ) {
                Text(
                    text = context.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = XtvTypography.titleMedium,
                    color = XtvTextPrimary,
                    modifier = Modifier.weight(0.35f)
                )
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    state = seasonRow,
                    contentPadding = PaddingValues(horizontal = 4.dp),
                    modifier = Modifier.weight(0.65f)
                ) {
                    // Lazy keys must be unique, so two seasons with the same number break this
                    // row.
                    items(seasons, key = { it.seasonNumber }) { season ->
                        val selected =
                            season.seasonNumber == seasonNumberState.value
                        // A click only writes the season number. The episodes list is fixed for
                        // this instance, so the click does not change which cards it shows.
                        XtvPill(
                            label = seasonLabel(season),
                            selected = selected,
                            modifier = Modifier.focusRequester(
                                requireNotNull(
                                    seasonRequesters[season.seasonNumber]
                                )
                            ),
                            onClick = { seasonNumberState.value = season.seasonNumber }
                        )
                    }
                }
            }
            // The message has the same 146dp height as the card row, so the tray keeps its height
            // when a season has no episodes.
            if (episodes.isEmpty()) {
                Text(
                    text = "No hay episodios publicados en esta temporada.",
                    color = XtvTextSecondary,
                    modifier = Modifier
                        .height(146.dp)
                        .padding(12.dp)
                )
            } else {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    state = row,
                    contentPadding = PaddingValues(all = 6.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(146.dp)
                        .safeFocusRestorer()
                ) {
                    // Cards are keyed by episode id, so each remembered focused flag stays with
                    // its episode rather than its slot.
                    items(episodes, key = { it.id }) { episode ->
                        var focused by remember { mutableStateOf(false) }
                        // A missing still falls back to the series artwork. The card is marked
                        // current only when its id equals currentEpisodeId, and progress is looked
                        // up by episode id and may be null.
                        EpisodeTrayCard(
                            episode = episode,
                            artwork = episode.still ?: context.artwork,
                            current = episode.id == currentEpisodeId,
                            progress = progress[episode.id],
                            focused = focused,
                            modifier = Modifier
                                .focusRequester(requireNotNull(requesters[episode.id]))
                                .focusProperties {
                                    // Up from any card goes to the chip of the selected season,
                                    // not to whichever chip sits above the card. It falls back to
                                    // default focus search when that season has no requester.
                                    up = seasonNumberState.value?.let { seasonRequesters[it] }
                                        ?: FocusRequester.Default
                                }
                                .onGloballyPositioned { bounds[episode.id] = it.boundsInRoot() }
                                .onFocusChanged {
                                    focused = it.isFocused
                                    // The id is written only when focus is gained and never
                                    // cleared when it is lost, so the state keeps the last focused
                                    // episode.
                                    if (it.isFocused) focusedIdState.value = episode.id
                                },
                            onClick = {
                                dismiss {
                                    onDismiss()
                                    // The second argument is false, so a plain click plays
                                    // normally, unlike the "from the beginning" action, which
                                    // passes true.
                                    onPlay(episode.id, false)
                                }
                            },
                            onLongClick = {
                                menuState.value = EpisodeTrayMenu(
                                    episode.id,
                                    true,
                                    bounds[episode.id] ?: Rect.Zero,
                                )
                                onMenuChanged(true)
                            }
                        )
                    }
                }
            }
        }
        val menu = menuState.value
        if (menu != null) {
            // If the id no longer resolves, nothing is drawn. menuState stays set, and the caller
            // was last told the menu is open.
            val episode = context.find(menu.id)?.episode
            if (episode != null) {
                // The first action's label reads "Continuar" for the episode now playing and
                // "Reproducir" for any other. Back or dismiss goes through closeMenu, which
                // returns focus to the card.
                XtvContextMenu(
                    "episode::${episode.id}",
                    readableEpisodeTitle(episode.title, context.title),
                    menu.bounds,
                    menu.held,
                    listOf<XtvMenuAction>(
                        XtvMenuAction(
                            if (episode.id == currentEpisodeId)
                                "Continuar episodio" else "Reproducir episodio",
                            {
                                // The actions clear the menu themselves instead of calling
                                // closeMenu, so no focus request is sent to the card while
                                // playback is about to change.
                                menuState.value = null
                                onMenuChanged(false)
                                dismiss {
                                    onDismiss()
                                    onPlay(episode.id, false)
                                }
                            }
                        ),
                        XtvMenuAction(
                            "Ver desde el principio",
                            {
                                menuState.value = null
                                onMenuChanged(false)
                                dismiss {
                                    onDismiss()
                                    // true is the only difference from the first action.
                                    onPlay(episode.id, true)
                                }
                            }
                        )
                    ),
                    ::closeMenu,
                    Title(
                        id = episode.id,
                        kind = "episode",
                        title = episode.title,
                        poster = episode.still
                            ?: context.artwork.orEmpty()
                    )
                )
            }
        }
    }

}

// Closes the context menu and gives focus back to the episode it was opened on.
internal fun closeMenu(
    onMenuChanged: (Boolean) -> Unit,
    scope: CoroutineScope,
    menuState: MutableState<EpisodeTrayMenu?>,
    requesters: Map<String, FocusRequester>,
) {
    // The id is read before the state is cleared, because clearing it drops the menu and the
    // id with it.
    val id = menuState.value?.id
    menuState.value = null
    // Sends false to match the true sent when a long press opens the menu.
    onMenuChanged(false)
    if (id != null) {
        // If the id has no requester, no card takes focus.
        scope.launch { requesters[id]?.requestFocus() }
    }
}

/** Chip label of a season; season 0 holds the specials. */
internal fun seasonLabel(season: SeriesSeasonDto): String =
    if (season.seasonNumber == 0) "Especiales" else "Temporada ${season.seasonNumber}"
