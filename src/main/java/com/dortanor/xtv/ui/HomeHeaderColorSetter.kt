/*
 * Callable object that writes each color it receives into the shared mutable state it wraps.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class HomeHeaderColorSetter(
    private val homeHeaderColorDelegate: MutableState<Color>,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        homeHeaderColorDelegate.value = color
    }
}
