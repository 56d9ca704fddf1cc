/*
 * Builds a callback that stores the given rect as the detail origin and marks the detail as
 * allowed to disappear.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

@Composable
private fun detailOriginHandler(
    origin: MutableState<Rect?>,
    detailCanDisappear: MutableState<Boolean>
): (Rect) -> Unit = {
    origin.value = it
    detailCanDisappear.value = true
}
