/*
 * Draws one paged catalog entry and connects it to shared screen state. Two maps keyed by item id
 * are shared with the caller and filled here: bounds receives each card's root-space rectangle
 * after layout, and requesters holds one focus requester per movie. Opening details reads that
 * stored rectangle. It writes the id and rectangle into returnKey and origin, then sends
 * OpenDetail to the view model. Focusing a card hands its artwork to the ambient controller, and
 * the menu actions route PIN locking through the profiles view model.
 */
package com.dortanor.xtv.ui.movies

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.paging.compose.LazyPagingItems
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.components.XtvCatalogPosterCard
import com.dortanor.xtv.ui.components.XtvContentActions
import com.dortanor.xtv.ui.components.XtvMenuAction
import com.dortanor.xtv.ui.myxtv.MyXtvViewModel
import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.settings.XtvProfilesViewModel
import com.dortanor.xtv.ui.theme.XtvAmbientController
import com.dortanor.xtv.ui.theme.preferredAmbientArtwork

// One movie cell of the catalog grid: poster card wrapped in the content context actions.
internal class MoviesGridItem(
    private val movies: LazyPagingItems<Title>,
    private val bounds: MutableMap<String, Rect>,
    private val viewModel: MoviesViewModel,
    private val playerOrigin: PlayerOrigin,
    private val library: MyXtvViewModel,
    private val protection: XtvProfilesViewModel,
    private val returnKey: MutableState<String?>,
    private val origin: MutableState<Rect>,
    private val favorites: State<List<Title>>,
    private val requesters: MutableMap<String, FocusRequester>,
    private val width: Dp,
    private val ambient: XtvAmbientController
) {
    /**
     * Called once per grid index; the item is looked up by position in the paging list.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // A null entry at this index means no item is available, so nothing is drawn for this
        // cell.
        movies.get(index)?.let { item ->
            val onDetails = remember(item, bounds, viewModel) {
                {
                    // Return key and origin are written before the intent, so they are already set
                    // when the detail request is handled.
                    returnKey.value = item.id
                    // A card that has not been laid out yet has no stored bounds, so the origin
                    // falls back to Rect.Zero.
                    origin.value = bounds[item.id] ?: Rect.Zero
                    viewModel.onIntent(MoviesUiIntent.OpenDetail(item))
                }
            }
            // Keyed on the origin, view model and item, so a recycled cell showing a different
            // movie gets a new play callback.
            val onPlay = remember(playerOrigin, viewModel, item) {
                {
                    // The origin is captured with the movie id before playback starts, so a return
                    // can find the card.
                    playerOrigin.capture(item.id)
                    viewModel.playMovie(item)
                }
            }
            XtvContentActions(
                title = item,
                onOpen = onDetails,
                onPlay = onPlay,
                isFavorite = favorites.value.any { favorite -> favorite.kind == item.kind && favorite.id == item.id },
                onToggleFavorite = { library.toggleFavorite(item) },
                extraActions = listOf(
                    XtvMenuAction("Proteger con PIN", {
                        // Locking and unlocking both pass the same section and kind labels plus
                        // the movie's id and title.
                        protection.openLock("MOVIES", "MOVIE", item.id, item.title)
                    }),
                    XtvMenuAction("Desbloquear con PIN", {
                        protection.requestContentUnlock("MOVIES", "MOVIE", item.id, item.title)
                    })
                )
            ) { actionModifier, openDetails ->
                val requester = requesters.getOrPut(item.id) { FocusRequester() }
                // Reusing the requester from the shared map keeps one stable requester per movie
                // id across recompositions. Each layout pass overwrites that movie's bounds entry,
                // which onDetails later reads.
                XtvCatalogPosterCard(
                    title = item,
                    width = width,
                    onClick = openDetails,
                    modifier = actionModifier
                        .focusRequester(requester)
                        .onGloballyPositioned { coordinates ->
                            bounds[item.id] = coordinates.boundsInRoot()
                        },
                    onFocused = { ambient.showArtwork(preferredAmbientArtwork(item.backdrop, item.poster)) }
                )
            }
        }
    }
}
