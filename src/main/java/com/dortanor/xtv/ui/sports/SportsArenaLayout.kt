/*
 * Sizing and selection helpers of the sports arena layout.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.ui.unit.Dp

/**
 * A share of a landscape dimension held between a floor and a cap: percent of size, never below
 * compact and never above max. For example, 1280dp at 0.102 gives 130.6dp, inside 128..148.
 */
fun correctedLandscapeDp(size: Dp, compact: Dp, percent: Float, max: Dp): Dp =
    (size * percent).coerceIn(compact, maxOf(compact, max))

/** The keys of this group that equal the selected filter key: empty, or that single key. */
fun List<String>.selectedKeys(selected: String?): List<String> = filter { it == selected }
