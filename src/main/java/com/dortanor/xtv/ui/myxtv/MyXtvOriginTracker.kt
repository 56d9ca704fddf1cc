/*
 * Stores each reported rectangle as the shared origin and sets detailCanDisappear to false, so
 * every new origin leaves that flag false.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

class MyXtvOriginTracker(
    private val origin: MutableState<Rect?>,
    private val detailCanDisappear: MutableState<Boolean>,
) : (Rect) -> Unit {
    override fun invoke(rect: Rect) {
        origin.value = rect
        detailCanDisappear.value = false
    }
}
