/*
 * Animates Home cards, popovers and hero artwork using the ambient performance profile and a
 * reduced-motion flag, which reducedMotion() usually supplies. Each animation jumps straight to
 * its end value when that flag is set or the profile's motion duration is zero.
 */
package com.dortanor.xtv.ui.home

import android.provider.Settings
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import com.dortanor.xtv.performance.PerformanceTier
import com.dortanor.xtv.ui.components.XtvArtwork
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.settings.LocalXtvExperience
import com.dortanor.xtv.ui.settings.LocalXtvPerformanceProfile

object HomeMotionEngine {
    /**
     * A focused card grows to depthScaleFactor only when the profile enables depth scaling;
     * otherwise it stays at 1f.
     */
    @Composable fun cardScale(focused: Boolean, reducedMotion: Boolean): State<Float> {
        val profile = LocalXtvPerformanceProfile.current
        return animateFloatAsState(
            targetValue = if (focused && profile.enableDepthScale) profile.depthScaleFactor else 1f,
            animationSpec = if (reducedMotion || profile.motionDurationMillis == 0) snap()
                else tween(profile.motionDurationMillis, easing = FastOutSlowInEasing),
            label = "xtv-home-card-focus"
        )
    }

    @Composable fun popoverEntrance(reducedMotion: Boolean): Modifier {
        val profile = LocalXtvPerformanceProfile.current
        val skip = reducedMotion || profile.motionDurationMillis == 0
        // Starting at 1f when skipping avoids an invisible first frame, and remember keeps one
        // Animatable, so the fade restarts only when skip changes.
        val alpha = remember { Animatable(if (skip) 1f else 0f) }
        LaunchedEffect(skip) {
            if (!skip) alpha.animateTo(1f, tween(profile.motionDurationMillis, easing = LinearOutSlowInEasing))
            else alpha.snapTo(1f)
        }
        // Reading alpha inside the graphicsLayer lambda defers the read to drawing, so fade frames
        // redraw without recomposing.
        return Modifier.graphicsLayer { this.alpha = alpha.value }
    }

    @Composable fun reducedMotion(): Boolean {
        val context = LocalContext.current
        val profile = LocalXtvPerformanceProfile.current
        // The system animator scale is read once per context, and exactly 0 means animations are
        // switched off, so later changes to that setting go unseen.
        val systemReduced = remember(context) {
            Settings.Global.getFloat(
                context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
            ) == 0f
        }
        // Any of the system setting, the app's own preference or a LOW performance tier turns
        // motion down.
        return systemReduced || LocalXtvExperience.current.reducedMotion ||
            profile.tier == PerformanceTier.LOW
    }

    @Composable fun HeroArtwork(
        artwork: String?,
        reducedMotion: Boolean,
        modifier: Modifier = Modifier
    ) {
        val profile = LocalXtvPerformanceProfile.current
        // The crossfade lasts twice the profile duration, capped at 720 ms: 300 ms gives 600 ms,
        // and 500 ms gives 720 ms.
        Crossfade(
            targetState = artwork, modifier = modifier, label = "HomeHeroArtwork",
            animationSpec = if (reducedMotion || profile.motionDurationMillis == 0) snap()
                else tween(minOf(profile.motionDurationMillis * 2, 720))
        ) { media -> XtvArtwork(media, "", XtvArtworkFormat.Landscape, Modifier.fillMaxSize()) }
    }
}
