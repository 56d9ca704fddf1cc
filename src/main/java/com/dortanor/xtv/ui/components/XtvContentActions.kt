/*
 * Gives one catalog item its remote actions. The content receives a modifier for its focusable
 * card (short confirm opens, holding confirm or the menu key opens the context menu) and the open
 * callback. The menu offers play, information, the Mi lista toggle, the like/dislike reactions
 * and the caller's extra actions; each closes the menu before it runs.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import com.dortanor.xtv.data.Title

@Composable
fun XtvContentActions(
    title: Title,
    onOpen: () -> Unit,
    onPlay: (() -> Unit)? = null,
    isFavorite: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    extraActions: List<XtvMenuAction> = emptyList(),
    playLabel: String = "Reproducir",
    content: @Composable (actionModifier: Modifier, open: () -> Unit) -> Unit,
) {
    // Null while the menu is closed; otherwise whether it was opened by holding confirm.
    var menuHeld by remember(title.kind, title.id) { mutableStateOf<Boolean?>(null) }
    var bounds by remember { mutableStateOf(Rect.Zero) }
    val close = remember(title.kind, title.id) { { menuHeld = null } }
    val reactions = reactionMenuActions(contentKind = title.kind, contentId = title.id, onChanged = close)
    val actionModifier = Modifier
        .onGloballyPositioned { bounds = it.boundsInWindow() }
        .xtvContextInput(onClick = onOpen) { held -> menuHeld = held }
    content(actionModifier, onOpen)
    menuHeld?.let { held ->
        val actions = buildList {
            onPlay?.let { play -> add(XtvMenuAction(playLabel, role = XtvActionRole.Resume) { close(); play() }) }
            add(XtvMenuAction("Ver información") { close(); onOpen() })
            onToggleFavorite?.let { toggle ->
                add(XtvMenuAction(if (isFavorite) "Quitar de Mi lista" else "Guardar en Mi lista") { close(); toggle() })
            }
            addAll(reactions)
            extraActions.forEach { action -> add(action.copy(run = { close(); action.run() })) }
        }
        XtvContextMenu("${title.kind}::${title.id}", title.title, bounds, held, actions, close, title)
    }
}
