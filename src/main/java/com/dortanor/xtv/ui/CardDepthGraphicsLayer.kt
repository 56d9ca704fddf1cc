/*
 * Graphics-layer block that scales a card by the depth profile's current scale on both axes and
 * sets its shadow from a shared focus flag.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import com.dortanor.xtv.ui.theme.DepthProfile

private class CardDepthGraphicsLayer(
    private val depth: DepthProfile,
    private val isCardFocused: MutableState<Boolean>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(it: GraphicsLayerScope) {
        // Using the same value for X and Y keeps the card's aspect ratio.
        it.scaleX = depth.scale.value
        it.scaleY = depth.scale.value
        // Only a focused card casts a shadow
        it.shadowElevation = if (isCardFocused.value) with(it) { 16.dp.toPx() } else 0f
    }
}
