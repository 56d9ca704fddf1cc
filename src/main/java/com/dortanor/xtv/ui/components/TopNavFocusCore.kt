/*
 * Draws one focus highlight, a rounded outline over a tinted fill, behind a row of top-navigation
 * items and moves it to whichever item has focus. Each item marked with topNavFocusable measures
 * its own bounds in root coordinates. While focused it reports them to the shared controller
 * through retarget, and it calls exit on blur or disposal. TopNavFocusHost watches
 * controller.target, animates a rectangle, alpha and scale toward those bounds, and paints them on
 * a Canvas beneath its content.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dortanor.xtv.ui.theme.XtvDesignTokens
import com.dortanor.xtv.ui.theme.xtvIsDark
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurfaceVariant
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Remembered so the host and its items share one controller instance across recompositions.
 */
@Composable
internal fun rememberTopNavFocusController(): TopNavFocusController = remember { TopNavFocusController() }

@Composable
internal fun TopNavFocusHost(
    controller: TopNavFocusController,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val profile = PremiumPerformanceCore.rememberProfile()
    val dark = xtvIsDark
    val activeColor = if (dark) Color.White else xtvPrimary
    val dotSurface = if (dark) XtvDesignTokens.TopNavCapsule else xtvSurfaceVariant
    // Holds the highlight rectangle in root coordinates; it is shifted into host-local coordinates
    // only when drawn.
    val animatedRect = remember { Animatable(Rect.Zero, Rect.VectorConverter) }
    val animatedAlpha = remember { Animatable(0f) }
    val animatedScale = remember { Animatable(1f) }
    val hostOrigin = remember { mutableStateOf(Offset.Zero) }
    // Records whether the highlight is already visible, so the first target snaps into place
    // instead of sliding in from Rect.Zero.
    val hasShown = remember { mutableStateOf(false) }
    val target = controller.target
    // Rebuilt only when the profile stiffness changes; a stiffness factor of 1 gives a spring
    // stiffness of 680.
    val spring = remember(profile.animationStiffness) {
        spring<Rect>(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = profile.animationStiffness * 680f)
    }

    // Restarts on every new target, which cancels any slide still running toward the previous one.
    LaunchedEffect(target, profile.reducedMotion) {
        // With no target the highlight is hidden and hasShown is cleared, so the next focus
        // appears in place.
        if (target == null) {
            animatedAlpha.snapTo(0f)
            hasShown.value = false
            return@LaunchedEffect
        }
        // The first focus (or reduced motion) jumps straight to the target; later moves slide there.
        if (!hasShown.value || profile.reducedMotion) {
            animatedRect.snapTo(target.bounds)
            animatedScale.snapTo(1f)
            animatedAlpha.snapTo(1f)
            hasShown.value = true
        } else {
            // Waits for both launches, so the effect ends only after the slide and the scale
            // recovery finish.
            coroutineScope {
                launch {
                    // Starts at 0.65 so the drawn alpha dips during the move and recovers once the
                    // rectangle arrives.
                    animatedScale.snapTo(0.65f)
                    animatedRect.animateTo(target.bounds, spring)
                    animatedScale.animateTo(1f, spring(stiffness = 680f))
                }
                launch { animatedAlpha.snapTo(1f) }
            }
        }
    }

    // Stores the host's root position so root-space bounds can be shifted into the Canvas; the
    // check skips the state write when nothing moved.
    Box(
        modifier = modifier.onGloballyPositioned { coordinates ->
            if (coordinates.isAttached) {
                val origin = coordinates.positionInRoot()
                if (hostOrigin.value != origin) hostOrigin.value = origin
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.matchParentSize()) {
            if (controller.target == null || animatedAlpha.value <= 0.01f) return@Canvas
            // Example: an item at root x 120 inside a host at root x 100 is drawn at local x 20.
            val localRect = animatedRect.value.translate(-hostOrigin.value.x, -hostOrigin.value.y)
            // Scale multiplies opacity rather than size, so a highlight at full alpha starts a
            // slide at 0.65.
            val alpha = animatedAlpha.value * animatedScale.value
            // Half the height makes the ends fully round: a rectangle 40 px tall gets a 20 px
            // radius.
            val corner = CornerRadius((localRect.bottom - localRect.top) / 2f)
            drawRoundRect(
                color = dotSurface.copy(alpha = if (dark) 0.18f * alpha else 0.66f * alpha),
                topLeft = localRect.topLeft,
                size = localRect.size,
                cornerRadius = corner,
            )
            // In dark mode the outline gains 0.2 opacity per unit of glow intensity, reaching 0.7
            // at intensity 1.
            drawRoundRect(
                color = activeColor.copy(
                    alpha = if (dark) (0.5f + profile.glowIntensity * 0.2f) * alpha else 0.72f * alpha,
                ),
                topLeft = localRect.topLeft,
                size = localRect.size,
                cornerRadius = corner,
                style = Stroke(width = 1.dp.toPx()),
            )
        }
        // Drawn after the Canvas so the items sit above the highlight.
        content()
    }
}

/**
 * Composed so each item keeps its own bounds and focus state.
 */
internal fun Modifier.topNavFocusable(controller: TopNavFocusController, key: Any): Modifier = composed {
    val bounds = remember { mutableStateOf<Rect?>(null) }
    val focused = remember { mutableStateOf(false) }
    val bottomInset = with(LocalDensity.current) { XtvDesignTokens.TopNavBottomInset.toPx() }
    // Calls exit with this key when the item leaves composition or its controller or key changes.
    DisposableEffect(controller, key) {
        onDispose { controller.exit(key) }
    }
    onGloballyPositioned { coordinates ->
        if (coordinates.isAttached) {
            val raw = coordinates.boundsInRoot()
            // Leave the bottom inset out of the highlighted area.
            val visible = Rect(raw.left, raw.top, raw.right, raw.bottom - bottomInset)
            // Reports again only when the bounds change while focused, so layout shifts move the
            // highlight without repeat updates.
            if (bounds.value != visible) {
                bounds.value = visible
                if (focused.value) controller.retarget(key, visible)
            }
        }
    }.onFocusChanged { state ->
        focused.value = state.isFocused
        // If focus arrives before the first layout, bounds is still null and nothing is reported
        // until the positioning callback fills it in and retargets.
        if (focused.value) bounds.value?.let { controller.retarget(key, it) } else controller.exit(key)
    }
}
