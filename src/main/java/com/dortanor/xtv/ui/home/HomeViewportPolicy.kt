@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

/*
 * Computes how far to scroll so a focused item sits inside the container with margins. The margins
 * are capped fractions of the container size. Zero means the item already fits, and a negative
 * value scrolls back.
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
import kotlin.math.max

object HomeViewportPolicy {
    /**
     * Composition is needed only for a root that is not already visible.
     */
    fun needsSectionComposition(rootKey: String, visibleRoots: Set<String>): Boolean =
        rootKey !in visibleRoots

    fun scrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        if (containerSize <= 0f || size <= 0f) return 0f
        val leadingMargin = (containerSize * 0.08f).coerceAtMost(28f)
        val trailingMargin = (containerSize * 0.06f).coerceAtMost(22f)
        val threshold = containerSize - trailingMargin
        return when {
            // Container 200 gives margins 16 and 12 and a threshold of 188. An item of size 180 is
            // at least 172, so it is aligned to the leading margin.
            size >= threshold - leadingMargin -> offset - leadingMargin
            offset < leadingMargin -> offset - leadingMargin
            // Container 200, offset 190, size 100: 290 is past 188, so the result scrolls 102.
            offset + size > threshold -> offset + size - threshold
            else -> 0f
        }
    }

    fun verticalScrollDistance(
        offset: Float,
        size: Float,
        containerSize: Float,
        topInset: Float = 0f
    ): Float {
        if (containerSize <= 0f || size <= 0f) return 0f
        // The top inset can raise the leading margin above its fractional cap, for example to keep
        // items below a header.
        val leadingMargin = max((containerSize * 0.08f).coerceAtMost(56f), topInset)
        val trailingMargin = (containerSize * 0.04f).coerceAtMost(24f)
        val threshold = containerSize - trailingMargin
        return when {
            size >= threshold - leadingMargin -> offset - leadingMargin
            offset < leadingMargin -> offset - leadingMargin
            offset + size > threshold -> offset + size - threshold
            else -> 0f
        }
    }
}

/*
 * Installs custom BringIntoViewSpec instances through LocalBringIntoViewSpec, so focus-driven
 * scrolling inside the given content asks HomeViewportPolicy how far to move. HomeViewport
 * supplies a vertical spec that also receives a top inset in pixels, and HomeRowViewport supplies
 * a shared horizontal spec with no extra input.
 */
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
