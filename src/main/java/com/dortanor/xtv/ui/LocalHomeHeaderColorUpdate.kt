/*
 * Static composition local for a color callback, defaulting to a no-op.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

internal val LocalHomeHeaderColorUpdate = staticCompositionLocalOf<(Color) -> Unit> { {} }
