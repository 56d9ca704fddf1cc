/*
 * Shows the context menu of one item in a focusable full-window popup: the panel fades and slides
 * in, focus moves to its first action, and the confirm key that opened it by holding is swallowed
 * on release. Choosing an action or pressing back fades the panel out first; then the chosen
 * action runs, or onDismiss when the menu was left with back.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.home.HomeMotionEngine

/** Places the popup at the window origin, so the anchor stays in window coordinates. */
private object XtvContextMenuPosition : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset.Zero
}

@Composable
fun XtvContextMenu(
    key: Any,
    title: String,
    anchor: Rect,
    releasePending: Boolean,
    actions: List<XtvMenuAction>,
    onDismiss: () -> Unit,
    media: Title? = null,
) {
    val reveal = remember(key) { Animatable(0f) }
    val first = remember(key) { FocusRequester() }
    val closing = remember(key) { mutableStateOf(false) }
    val exitAction = remember(key) { mutableStateOf<(() -> Unit)?>(null) }
    // Set when the menu was opened by holding confirm; its key-up must not press the first action.
    val suppressRelease = remember(key) { mutableStateOf(releasePending) }
    val reduced = HomeMotionEngine.reducedMotion()
    LaunchedEffect(key) {
        if (actions.isNotEmpty()) requestFocusOnFrame(first)
        reveal.animateTo(1f, tween(if (reduced) 0 else 180))
    }
    LaunchedEffect(key, closing.value) {
        if (closing.value) {
            reveal.animateTo(0f, tween(if (reduced) 0 else 140))
            val action = exitAction.value
            if (action != null) action() else onDismiss()
        }
    }
    Popup(
        popupPositionProvider = XtvContextMenuPosition,
        onDismissRequest = { dismissWith(closing, exitAction, null) },
        properties = PopupProperties(focusable = true),
    ) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f * reveal.value))
                .onPreviewKeyEvent(remember(key) { XtvContextMenuKeyHandler(suppressRelease, closing) })
        ) {
            XtvContextMenuContent(anchor, reveal, actions, media, title, first, closing, exitAction)
        }
    }
}

/** Starts closing the menu once; [action] runs after the fade, or onDismiss when it is null. */
internal fun dismissWith(
    closing: MutableState<Boolean>,
    exitAction: MutableState<(() -> Unit)?>,
    action: (() -> Unit)?,
) {
    if (closing.value) return
    exitAction.value = action
    closing.value = true
}
