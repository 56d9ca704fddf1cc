/*
 * One title in a personal section (saved titles and channel rails) with its remote actions. A short
 * confirm records where the card sits and opens the title's detail; the context menu plays it
 * through the screen's player origin and offers the Mi lista toggle, which goes through onTransfer
 * so the caller can record where focus lands afterwards. Channels are drawn as landscape photo
 * cards and every other kind as a catalog poster; the title open in the detail stays marked.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.components.XtvCatalogPosterCard
import com.dortanor.xtv.ui.components.XtvContentActions
import com.dortanor.xtv.ui.home.HomeItem
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.home.HomePhotoCard
import com.dortanor.xtv.ui.home.homeKey
import com.dortanor.xtv.ui.player.LocalPlayerOriginRecorder
import com.dortanor.xtv.ui.theme.LocalXtvAmbient
import com.dortanor.xtv.ui.theme.preferredAmbientArtwork

@Composable
internal fun PersonalCard(
    title: Title,
    favorites: List<Title>,
    detailTitle: Title?,
    viewModel: MyXtvViewModel,
    onOpenFromList: (Rect) -> Unit,
    onTransfer: (Title) -> Unit,
    focusRequester: FocusRequester?,
) {
    val playerOrigin = LocalPlayerOriginRecorder.current
    val ambient = LocalXtvAmbient.current
    var bounds by remember { mutableStateOf(Rect.Zero) }
    val cardModifier = (focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
        .onGloballyPositioned { bounds = it.boundsInRoot() }
    XtvContentActions(
        title = title,
        onOpen = {
            onOpenFromList(bounds)
            viewModel.openTitle(title)
        },
        onPlay = {
            // Without a recording screen above, the title still plays, only without a return origin.
            playerOrigin?.let { capturePlayFavorite(it, title, viewModel) } ?: viewModel.playFavorite(title)
        },
        isFavorite = favorites.any { it.homeKey() == title.homeKey() },
        onToggleFavorite = { onTransfer(title) },
        playLabel = if (title.kind == "live") "Ver canal" else "Reproducir",
    ) { actionModifier, open ->
        if (title.kind == "live") {
            HomePhotoCard(
                HomeItem(media = title),
                "live",
                220.dp,
                0.dp,
                HomeMotionEngine.reducedMotion(),
                actionModifier.then(cardModifier),
                { ambient.showArtwork(title.poster) },
                open,
                {},
            )
        } else {
            XtvCatalogPosterCard(
                title = title,
                onClick = open,
                modifier = actionModifier.then(cardModifier),
                onFocused = { ambient.showArtwork(preferredAmbientArtwork(title.backdrop, title.poster)) },
                selected = detailTitle?.homeKey() == title.homeKey(),
            )
        }
    }
}
