/*
 * Computes how far to scroll so a focused item sits inside the container with margins. The margins
 * are capped fractions of the container size. Zero means the item already fits, and a negative
 * value scrolls back.
 */
package com.dortanor.xtv.ui.home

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
