/*
 * Renders one cell of the search results grid. It takes the title at the grid index, builds its
 * click, play, favorite and info-focus callbacks, and passes them to XtvContentActions; the two
 * derived flags go to the poster card. Each callback is wrapped in remember, so the same instance is reused across
 * recompositions while its listed keys stay equal. The favorite and open-detail flags compare
 * homeKey values, so two distinct Title objects with the same key count as one title. The query,
 * recents, origin and focus-map state belong to the caller and are handed through to the action
 * objects.
 */
package com.dortanor.xtv.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.components.XtvContentActions
import com.dortanor.xtv.ui.home.homeKey
import com.dortanor.xtv.ui.myxtv.MyXtvViewModel
import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.theme.XtvAmbientController

/**
 * One title in the results grid, with its content actions.
 */
internal class SearchResultGridItem(
    private val items: List<Title>,
    private val recentStore: RecentSearchStore,
    private val query: State<String>,
    private val library: MyXtvViewModel,
    private val originKey: MutableState<String?>,
    private val playerOrigin: PlayerOrigin,
    private val recent: MutableState<List<String>>,
    private val favorites: State<List<Title>>,
    private val detail: State<Title?>,
    private val origin: MutableState<Rect>,
    private val resultFocus: MutableMap<String, FocusRequester>,
    private val ambient: XtvAmbientController,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
            // The grid's item count must match items, or indexing throws.
            val title = items[index]
            val onClick: () -> Unit =
                remember(recentStore, query, library, title) {
                    OpenTitleAction(library, title, recentStore, query, recent)
                }
            
            val onPlay: () -> Unit =
                remember(recentStore, query, originKey, title, playerOrigin, library) {
                    PlayFavoriteAction(title, playerOrigin, library, recentStore, query, recent, originKey)
                }
            
            // Reading favorites.value subscribes this cell, so it recomposes when the list
            // changes. The scan is linear and stops at the first matching key: with three
            // favorites, one sharing this title's homeKey, the flag is true.
            val isFavorite = favorites.value.any { it.homeKey() == title.homeKey() }
            
            val onToggleFavorite: () -> Unit =
                remember(library, title) { ToggleFavoriteAction(library, title) }
            
            // With no detail shown, the left side is null, so the flag is false unless homeKey of
            // this title is also null.
            val detailOpen = detail.value?.homeKey() == title.homeKey()
            
            val onInfoFocusChange: (Rect) -> Unit =
                remember(originKey, title) { OriginCaptureAction(title, origin, originKey) }
            
            // The poster slot is built from the focus map, the title and the ambient controller,
            // so the poster can register or look up its own focus requester.
            XtvContentActions(
                title = title,
                onOpen = onClick,
                onPlay = onPlay,
                isFavorite = isFavorite,
                onToggleFavorite = onToggleFavorite,
            ) { sourceModifier, open ->
                SearchResultCard(resultFocus, title, ambient)(sourceModifier, open, detailOpen, onInfoFocusChange)
            }
        }
}
