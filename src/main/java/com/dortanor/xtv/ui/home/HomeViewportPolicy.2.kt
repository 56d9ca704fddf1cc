/*
 * Installs custom BringIntoViewSpec instances through LocalBringIntoViewSpec, so focus-driven
 * scrolling inside the given content asks HomeViewportPolicy how far to move. HomeViewport
 * supplies a vertical spec that also receives a top inset in pixels, and HomeRowViewport supplies
 * a shared horizontal spec with no extra input.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One shared instance is enough because it holds no state and only forwards offset, size and
 * container size to HomeViewportPolicy.scrollDistance.
 */
private val homeHorizontalBringIntoView =
    object : BringIntoViewSpec {
        override fun calculateScrollDistance(
            offset: Float,
            size: Float,
            containerSize: Float,
        ): Float = HomeViewportPolicy.scrollDistance(offset, size, containerSize)
    }

@Composable
fun HomeViewport(
    top: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    // The spec works in pixels like the offsets it receives, so the Dp inset is converted with the
    // current density.
    val topPx = with(LocalDensity.current) { top.toPx() }
    val vertical =
        remember(topPx) {
            object : BringIntoViewSpec {
                override fun calculateScrollDistance(
                    offset: Float,
                    size: Float,
                    containerSize: Float,
                ): Float =
                    HomeViewportPolicy.verticalScrollDistance(
                        offset,
                        size,
                        containerSize,
                        topPx,
                    )
            }
        }
    CompositionLocalProvider(LocalBringIntoViewSpec provides vertical, content = content)
}

/**
 * Placed inside a HomeViewport, this overrides the vertical spec for its content, because the
 * nearest CompositionLocal provider wins.
 */
@Composable
fun HomeRowViewport(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalBringIntoViewSpec provides homeHorizontalBringIntoView,
        content = content,
    )
}
