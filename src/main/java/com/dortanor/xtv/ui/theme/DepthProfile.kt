/*
 * Bundles the focused-element look: an observable scale State, border, container color and
 * z-index.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Border

data class DepthProfile(
    val scale: State<Float>,
    val border: Border,
    val containerColor: Color,
    val zIndex: Float
)
