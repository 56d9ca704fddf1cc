/*
 * Graphics-layer block that sets scaleX and scaleY from the same depth scale value, so scaling
 * never distorts proportions.
 */
package com.dortanor.xtv.ui

internal class DepthScale(
    private val depth: com.dortanor.xtv.ui.theme.DepthProfile
) : (androidx.compose.ui.graphics.GraphicsLayerScope) -> Unit {
    override fun invoke(layer: androidx.compose.ui.graphics.GraphicsLayerScope) {
        layer.scaleX = depth.scale.value.toFloat()
        layer.scaleY = depth.scale.value.toFloat()
    }
}
