/*
 * Draws one white rounded outline over hosted content, following the rectangle of whatever the
 * controller reports as its target. The host hands the controller to its content through a
 * composition local and keeps left, top, width, height, corner radius and opacity in separate
 * animatables. A launched effect moves those values whenever the target or the enabled flag
 * changes. The canvas reads them on every frame, clamps them inside its own size and strokes the
 * outline, so the effect writes the values and the canvas only reads them.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Defaults to null, so content composed outside a SpatialFocusHost gets no controller.
 */
val LocalSpatialFocusController = compositionLocalOf<SpatialFocusController?> { null }

@Composable
fun SpatialFocusHost(
    controller: SpatialFocusController,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Holds the outline's left edge in pixels, alongside topAnimatable for the top edge.
    val bounds = remember { Animatable(0f) }
    val topAnimatable = remember { Animatable(0f) }
    val width = remember { Animatable(0f) }
    val height = remember { Animatable(0f) }
    val radius = remember { Animatable(12f) }
    val alpha = remember { Animatable(0f) }
    val lastKey = remember { mutableStateOf<Any?>(null) }
    // Disabling the host is treated the same as having no target, so the effect hides the outline.
    val target = if (enabled) controller.target else null
    val spring = remember { spring<Float>(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 680f) }

    // A change of target or enabled cancels this effect and restarts it, which also cancels any
    // glide still running.
    LaunchedEffect(target, enabled) {
        if (target == null) {
            alpha.snapTo(0f)
            // lastKey is cleared only on disable, so re-enabling snaps into place. A null target
            // while enabled keeps the key and the old geometry, so the next different key glides
            // from the last spot.
            if (!enabled) lastKey.value = null
            return@LaunchedEffect
        }

        val targetBounds = target.bounds
        // Only glide when moving from one focused key to a different one; first appearance snaps.
        val shouldAnimate = lastKey.value != null && lastKey.value != target.key
        lastKey.value = target.key

        if (shouldAnimate) {
            coroutineScope {
                launch { bounds.animateTo(targetBounds.left, spring) }
                launch { topAnimatable.animateTo(targetBounds.top, spring) }
                launch { width.animateTo(targetBounds.right - targetBounds.left, spring) }
                launch { height.animateTo(targetBounds.bottom - targetBounds.top, spring) }
                launch { radius.animateTo(target.radiusPx, spring) }
                // Opacity jumps to full straight away even while the geometry glides.
                launch { alpha.snapTo(1f) }
            }
        } else {
            coroutineScope {
                launch { bounds.snapTo(targetBounds.left) }
                launch { topAnimatable.snapTo(targetBounds.top) }
                launch { width.snapTo(targetBounds.right - targetBounds.left) }
                launch { height.snapTo(targetBounds.bottom - targetBounds.top) }
                launch { radius.snapTo(target.radiusPx) }
                launch { alpha.snapTo(1f) }
            }
        }
    }

    Box(modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalSpatialFocusController provides controller) { content() }
        if (enabled) Canvas(Modifier.fillMaxSize()) {
            val opacity = alpha.value
            val currentWidth = width.value
            val currentHeight = height.value
            // Nothing is drawn while hidden or when either side is 3 px or less.
            if (opacity <= 0f || currentWidth <= 3f || currentHeight <= 3f) return@Canvas

            // Keeps the box inside the canvas. On a 100 px wide canvas, a left of -10 becomes 1
            // and a left of 200 becomes 96. Width is then capped: a left of 90 with a width of 50
            // gives min(50, 100-90-1) = 9.
            val safeLeft = bounds.value.coerceIn(1f, (size.width - 4f).coerceAtLeast(1f))
            val safeTop = topAnimatable.value.coerceIn(1f, (size.height - 4f).coerceAtLeast(1f))
            val safeWidth = currentWidth.coerceAtMost(size.width - safeLeft - 1f).coerceAtLeast(0f)
            val safeHeight = currentHeight.coerceAtMost(size.height - safeTop - 1f).coerceAtLeast(0f)
            if (safeWidth <= 3f || safeHeight <= 3f) return@Canvas

            // The corner is capped at half the shorter side. For a 40×20 box, a radius of 12
            // becomes 10.
            val corner = radius.value.coerceIn(1f, minOf(safeWidth, safeHeight) / 2f)
            val strokePx = (if (target?.mode == SpatialFocusMode.RING) 2.5f else 1.5f).dp.toPx()
            // A stroke is centred on its path, so the rectangle is inset by half the stroke width
            // on each side and shrunk by the full width. This keeps the whole line inside the
            // clamped box.
            val inset = strokePx / 2f
            drawRoundRect(
                color = Color.White.copy(alpha = 0.94f * opacity),
                topLeft = Offset(safeLeft + inset, safeTop + inset),
                size = Size((safeWidth - strokePx).coerceAtLeast(0f), (safeHeight - strokePx).coerceAtLeast(0f)),
                cornerRadius = CornerRadius(corner),
                style = Stroke(width = strokePx),
            )
        }
    }
}

fun Modifier.xtvSpatialFocusable(
    mode: SpatialFocusMode = SpatialFocusMode.CAPSULE,
    radius: Dp = 12.dp,
): Modifier = this
