/*
 * Graphics-layer block that scales content uniformly by the depth profile's current scale value.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.ui.graphics.GraphicsLayerScope

import com.dortanor.xtv.ui.theme.DepthProfile

private class DepthScaleLayer(
    private val depth: DepthProfile,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.apply {
            // Using the same value on both axes keeps the aspect ratio.
            scaleX = depth.scale.value
            scaleY = depth.scale.value
        }
    }
}
