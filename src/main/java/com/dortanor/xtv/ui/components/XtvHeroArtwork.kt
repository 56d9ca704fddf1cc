/*
 * Shows a backdrop image anchored to the right edge, kept invisible until it loads and then faded
 * in, with its leading part masked into the background by a gradient. The loaded image's aspect
 * ratio is held in state keyed on the URL. That ratio drives three things: the fade, the choice
 * between fitting and cropping, and where the mask starts.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

import com.dortanor.xtv.ui.home.HomeMotionEngine

@Composable
fun XtvHeroArtwork(
    backdropUrl: String?,
    modifier: Modifier = Modifier,
) {
    // This stays null until an image loads. Because it is keyed on backdropUrl, a new URL resets
    // it, which hides the image and replays the fade-in.
    val aspect = remember(backdropUrl) { mutableStateOf<Float?>(null) }
    val reduceMotion = HomeMotionEngine.reducedMotion()
    // With reduced motion the tween lasts 0 ms, so the image jumps straight to full opacity.
    val fade by animateFloatAsState(
        targetValue = if (aspect.value == null) 0f else 1f,
        animationSpec = tween(durationMillis = if (reduceMotion) 0 else 220),
        label = "heroArtworkFade",
    )
    Box(
        modifier = modifier,
        contentAlignment = Alignment.CenterEnd,
    ) {
        if (!backdropUrl.isNullOrBlank()) {
            // Images narrower than about square are fitted instead of cropped.
            val isPortrait = (aspect.value ?: (2f / 3f)) < 1.05f
            AsyncImage(
                model = backdropUrl,
                contentDescription = null,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .alpha(if (aspect.value == null) 0f else fade)
                        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                        .drawWithContent {
                            // The image is drawn first so that the DstIn rectangle keeps it only
                            // where the gradient is opaque. The offscreen layer confines that
                            // masking to this image's own pixels.
                            drawContent()
                            // Fade the image's leading edge out into the background.
                            val imageWidth = if (isPortrait) minOf(size.width, size.height * (aspect.value ?: (2f / 3f))) else size.width
                            val imageStart = size.width - imageWidth
                            // The fade spans the first 42% of the image width. With a width of 400
                            // starting at x=600, alpha rises from 0 at x=600 to 1 at x=768.
                            drawRect(
                                brush =
                                    Brush.horizontalGradient(
                                        colors = listOf(Color.Transparent, Color.Black),
                                        startX = imageStart,
                                        endX = imageStart + imageWidth * 0.42f,
                                    ),
                                blendMode = BlendMode.DstIn,
                            )
                        },
                contentScale = if (isPortrait) ContentScale.Fit else ContentScale.Crop,
                alignment = Alignment.CenterEnd,
                onSuccess = {
                    val intrinsic = it.result.image
                    if (intrinsic.width > 0 && intrinsic.height > 0) {
                        // A zero-sized result is skipped, which avoids dividing by zero. The
                        // aspect stays null, so the image keeps alpha 0.
                        aspect.value = intrinsic.width.toFloat() / intrinsic.height
                    }
                },
            )
        }
    }
}
