/*
 * Shows a full-screen dialog of "continue watching" photo cards and builds the context menu for
 * one home item, plus an empty themed preview. HomeAllContinue lays out all items in one row
 * inside a dialog and moves focus to the first card after a short delay. HomeContextMenu builds an
 * ordered action list from the item's kind, its progress, the error flag and the favorite flag,
 * then hands that list to XtvContextMenu along with the anchor and visibility. Each action only
 * calls back to the caller, which owns all state changes.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dortanor.xtv.ui.components.XtvContextMenu
import com.dortanor.xtv.ui.components.XtvMenuAction
import com.dortanor.xtv.ui.components.reactionMenuActions
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvTheme
import kotlinx.coroutines.delay

/**
 * The first item is the active card: it is taller, it gets the initial focus, and clicking it
 * plays. Clicking any other card opens its info instead.
 */
@Composable
internal fun HomeAllContinue(
    items: List<HomeItem>,
    onDismiss: () -> Unit,
    onPlay: (HomeItem) -> Unit,
    onInfo: (HomeItem) -> Unit,
) {
    val firstFocus = remember { FocusRequester() }
    val reducedMotion = HomeMotionEngine.reducedMotion()

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Waits 70 ms before requesting focus so the dialog content can attach first. runCatching
        // keeps a failed focus request from throwing out of the effect.
        LaunchedEffect(Unit) {
            delay(70)
            runCatching { firstFocus.requestFocus() }
        }
        androidx.compose.foundation.layout.BoxWithConstraints(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .background(XtvBackground)
                .padding(horizontal = 32.dp, vertical = 22.dp),
        ) {
            // The width is 45% of the available width, clamped to 520–760 dp. For example, 1280 dp
            // gives 576 dp, and 1000 dp gives 450, which is raised to 520 dp.
            val cardWidth = (maxWidth * 0.45f).coerceIn(520.dp, 760.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                items.forEachIndexed { index, item ->
                    val active = index == 0
                    // The last callback ignores its argument and always opens info, whether or not
                    // the card is active.
                    HomePhotoCard(
                        item,
                        "hero-cinemascope",
                        cardWidth,
                        if (active) 214.dp else 138.dp,
                        reducedMotion,
                        androidx.compose.ui.Modifier
                            .weight(1f, fill = false)
                            .then(if (active) androidx.compose.ui.Modifier.focusRequester(firstFocus) else androidx.compose.ui.Modifier),
                        {},
                        { if (active) onPlay(item) else onInfo(item) },
                        { _ -> onInfo(item) },
                    )
                }
            }
        }
    }
}

@Composable
internal fun HomeContextMenu(
    item: HomeItem,
    anchor: Rect,
    visible: Boolean,
    isFavorite: Boolean,
    isErrorMenu: Boolean,
    onDismiss: () -> Unit,
    onPlay: () -> Unit,
    onInfo: () -> Unit,
    onOpenLive: () -> Unit,
    onToggleHome: () -> Unit,
    onRemoveProgress: () -> Unit,
    onMarkWatched: () -> Unit,
    onRetry: () -> Unit,
    onDismissError: () -> Unit,
) {
    // Reaction actions are built on every call, even though the error menu leaves them out. A
    // reaction change closes the menu through onDismiss.
    val reactionActions =
        reactionMenuActions(
            contentKind = item.media.kind,
            contentId = item.media.id,
            onChanged = onDismiss,
        )
    val actions =
        buildList {
            // The checks run in order, so the first match sets the title. The error state wins,
            // then progress, then the kind. For example, a series with progress shows "Reanudar",
            // not "Ver episodios".
            add(
                XtvMenuAction(
                    label =
                        when {
                            isErrorMenu -> "Reintentar"
                            item.progress != null -> "Reanudar"
                            item.media.kind == "series" -> "Ver episodios"
                            item.media.kind == "live" -> "Ver canal"
                            else -> "Reproducir"
                        },
                    run = if (isErrorMenu) onRetry else onPlay,
                ),
            )
            add(
                XtvMenuAction(
                    label = if (item.media.kind == "live") "Ver programación" else "Ver información",
                    run = onInfo,
                ),
            )
            if (item.media.kind == "live") add(XtvMenuAction(label = "Abrir Live", run = onOpenLive))
            // Episodes with no seriesId get no Mi lista toggle. Every other kind always gets one.
            if (item.media.kind != "episode" || item.seriesId != null) {
                add(
                    XtvMenuAction(
                        label = if (isFavorite) "Quitar de Mi lista" else "Guardar en Mi lista",
                        run = onToggleHome,
                    ),
                )
            }
            // Reactions appear after the list toggle and only outside the error menu.
            if (!isErrorMenu) addAll(reactionActions)
            // Both progress actions appear only when progress exists, so items that were never
            // started don't offer them.
            if (item.progress != null) {
                add(XtvMenuAction(label = "Marcar como visto", run = onMarkWatched))
                add(XtvMenuAction(label = "Quitar de Continuar viendo", run = onRemoveProgress))
            }
            // "Descartar" is added last, so it sits at the bottom of the error menu.
            if (isErrorMenu) add(XtvMenuAction(label = "Descartar", run = onDismissError))
        }
    XtvContextMenu(
        item.key,
        item.media.title,
        anchor,
        visible,
        actions,
        onDismiss,
        item.media,
    )
}

/**
 * The theme wrapper has an empty body, so the preview shows only the theme. Its @Preview
 * annotations (light and night mode) need ui-tooling-preview, which is not on the class path.
 */
@Composable
fun CinematicHomeScreenPreview() {
    XtvTheme {
    }
}
