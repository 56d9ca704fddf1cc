/*
 * Turns a card's focused and playing flags into a DepthProfile holding a scale state, a focus
 * border, a container color and a tonal elevation, using the current performance profile. Because
 * resolveProfile calls composable APIs, it must run inside composition. It should be called from
 * the same place on each recomposition, so that the scale animation keeps its state.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.MaterialTheme

import com.dortanor.xtv.ui.components.XtvLocalFocusMaterial
import com.dortanor.xtv.ui.settings.LocalXtvPerformanceProfile

/**
 * Odak ve oynatma durumuna göre kartın ölçek, kenarlık, zemin rengi
 * ve tonal yükseklik değerlerini belirler.
 */
object AdaptiveDepthEngine {

    @Composable
    fun resolveProfile(
        focused: Boolean,
        playing: Boolean,
    ): DepthProfile {
        val perf = LocalXtvPerformanceProfile.current
        // Both branches give a State<Float>. With depth scaling off, no animation runs and the
        // value stays at 1f.
        val scale = if (perf.enableDepthScale) {
            animateFloatAsState(
                targetValue = if (focused) perf.depthScaleFactor else 1f,
                animationSpec = tween(
                    durationMillis = perf.motionDurationMillis,
                    easing = FastOutSlowInEasing,
                ),
                label = "AdaptiveDepthScale",
            )
        } else {
            androidx.compose.runtime.rememberUpdatedState(1f)
        }

        val border = if (focused) Border(
            border = BorderStroke(
                XtvLocalFocusMaterial.cardRingWidth,
                if (xtvIsDark) XtvLocalFocusMaterial.ring else xtvPrimary,
            ),
            shape = RoundedCornerShape(12.dp),
        )
        else androidx.tv.material3.Border.None

        // Playing is checked first, so a card that is both playing and focused still gets
        // xtvPlayingBackground.
        val container = when {
            playing -> xtvPlayingBackground
            focused -> if (xtvIsDark) Color.White.copy(alpha = 0.08f)
            else xtvPrimary.copy(alpha = 0.10f)
            else -> MaterialTheme.colorScheme.surface
        }

        // 2.dp.value is the plain number 2f. A focused card gets 2 with depth scaling on and 1
        // with it off. A playing card that is not focused gets 1.
        val tonalElev = when {
            focused && perf.enableDepthScale -> 2.dp.value
            focused -> 1f
            playing -> 1f
            else -> 0f
        }

        return DepthProfile(scale, border, container, tonalElev)
    }
}
