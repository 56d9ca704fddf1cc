/*
 * Renders the recent-items card at one grid index and wires its actions to XtvContentActions.
 * Episodes are first mapped to their series, so every action and lookup works on that mapped
 * title. Actions never edit the list themselves; they either call the view model or write into
 * shared MutableState holders (transferState, originState, detailCanDisappearState) that the
 * caller observes. The favorite and pinned flags are recomputed from the current State values on
 * each recomposition by comparing homeKey values.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.components.XtvContentActions
import com.dortanor.xtv.ui.components.XtvMenuAction
import com.dortanor.xtv.ui.home.HomeItem
import com.dortanor.xtv.ui.home.homeKey
import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.theme.XtvAmbientController

internal class RecentItemsContent(
    private val items: List<HomeItem>,
    private val historyState: State<List<HomeItem>>,
    private val viewModel: MyXtvViewModel,
    private val playerOrigin: PlayerOrigin,
    private val detailState: State<Title?>,
    private val favoritesState: State<List<Title>>,
    private val transferState: MutableState<PersonalTransfer?>,
    private val originState: MutableState<SectionOrigin?>,
    private val detailCanDisappearState: MutableState<Boolean>,
    private val cardFocus: Map<String, FocusRequester>,
    private val ambient: XtvAmbientController,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Episodes are presented as their series.
        val SeguirViendoCardContent_media = if (item.media.kind == "episode") item.media.copy(
            id = item.seriesId ?: item.media.id,
            kind = "series",
        ) else item.media
        val openInfo: () -> Unit = openDetailActionAdapter@{ viewModel.openTitle(SeguirViendoCardContent_media) }
        // Removal only posts a RECENT_REMOVE request. sourceItem keeps the original history entry,
        // which may be the episode, while title holds the series form. The trailing Unit keeps the
        // lambda's result type Unit.
        val removeFromHistory: () -> Unit = removeRecentActionAdapter@{
        transferState.value = PersonalTransfer(
            section = PersonalSection.RECENT,
            title = SeguirViendoCardContent_media,
            operation = PersonalTransferOperation.RECENT_REMOVE,
            sourceItem = item,
        ); Unit
    }
        val openMenu = SeguirViendoCardContent_media
        XtvContentActions(
            title = openMenu,
            onResume = { openForResume(openMenu, item.progress, playerOrigin, viewModel) },
            onPlayFull = { openFromBeginning(openMenu, playerOrigin, viewModel) },
            isFavorite = favoritesState.value.any { stored -> stored.homeKey() == openMenu.homeKey() },
            onOpenTitle = openInfo,
            menuActions = listOf(
                XtvMenuAction(text = "Quitar de Seguir viendo", onClick = removeFromHistory),
            ),
            onOpenInformation = { viewModel.openTitle(openMenu) },
            primaryActionLabel = "Reanudar",
            isPinned = detailState.value?.homeKey() == openMenu.homeKey(),
            inDetailOverlay = false,
            onEntering = { originState.value = it; detailCanDisappearState.value = false },
            media = {
        activeCard(openMenu.homeKey(), ambient) { current ->
        CardMedia(
            cover = current.coverUrl,
            artwork = current.artworkUrl,
            orientation = current.orientation,
            width = 220.dp,
            progress = item.progress,
        )
    }
    },
        )
    }
}
