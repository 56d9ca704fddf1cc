/*
 * Renders one cell of a paged series grid as a poster card with open, favorite and PIN menu
 * actions. Each card writes its root bounds and a focus requester into shared maps keyed by title
 * id. Opening a title stores that id in returnKey and the card's last bounds in origin, then sends
 * an OpenSeries intent to the view model.
 */
package com.dortanor.xtv.ui.series

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.paging.compose.LazyPagingItems
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.components.XtvCatalogPosterCard
import com.dortanor.xtv.ui.components.XtvContentActions
import com.dortanor.xtv.ui.components.XtvMenuAction
import com.dortanor.xtv.ui.myxtv.MyXtvViewModel
import com.dortanor.xtv.ui.settings.XtvProfilesViewModel
import com.dortanor.xtv.ui.theme.XtvAmbientController
import com.dortanor.xtv.ui.theme.preferredAmbientArtwork

internal class SeriesItemContent(
  private val series: LazyPagingItems<Title>,
  private val bounds: MutableMap<String, Rect>,
  private val viewModel: SeriesViewModel,
  private val library: MyXtvViewModel,
  private val protection: XtvProfilesViewModel,
  private val returnKey: MutableState<String?>,
  private val origin: MutableState<Rect>,
  private val favorites: State<List<Title>>,
  private val requesters: MutableMap<String, FocusRequester>,
  private val width: Dp,
  private val ambient: XtvAmbientController,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    // Paging returns null for a placeholder whose page is not loaded yet, so the cell stays empty
    // until the item arrives.
    val title = series[index] ?: return
    // Writing returnKey and origin before sending the intent means both already hold this title's
    // values when the view model handles it.
    val open = remember(title, bounds, viewModel) {
      {
        returnKey.value = title.id
        // A card that has not been laid out has no entry yet, so origin falls back to Rect.Zero.
        origin.value = bounds[title.id] ?: Rect.Zero
        viewModel.onIntent(SeriesUiIntent.OpenSeries(title))
      }
    }
    XtvContentActions(
      title = title,
      onOpen = open,
      isFavorite = favorites.value.any { favorite -> favorite.kind == title.kind && favorite.id == title.id },
      onToggleFavorite = remember(library, title) { { library.toggleFavorite(title) } },
      extraActions = listOf(
        XtvMenuAction(
          "Proteger con PIN",
          remember(protection, title) { { protection.openLock("SERIES", "SERIES", title.id, title.title) } },
        ),
        XtvMenuAction(
          "Desbloquear con PIN",
          remember(protection, title) {
            { protection.requestContentUnlock("SERIES", "SERIES", title.id, title.title) }
          },
        ),
      ),
    ) { actionModifier, posterOpen ->
      val requester = requesters.getOrPut(title.id) { FocusRequester() }
      XtvCatalogPosterCard(
        title = title,
        width = width,
        onClick = posterOpen,
        modifier = actionModifier
          .focusRequester(requester)
          .onGloballyPositioned(
            remember(bounds, title) {
              { coordinates: LayoutCoordinates ->
                bounds[title.id] = coordinates.boundsInRoot()
              }
            }
          ),
        onFocused = remember(ambient, title) {
          { ambient.showArtwork(preferredAmbientArtwork(title.backdrop, title.poster)) }
        },
      )
    }
  }
}
