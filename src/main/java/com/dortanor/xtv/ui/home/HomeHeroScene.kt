/*
 * Draws the home hero backdrop as stacked layers: a tonal wash tinted from the frame color, the
 * artwork placed by art type, and a horizontal scrim over the art. Every tint is a blend from the
 * theme background toward the frame color, with far stronger mixing in dark theme. The artwork
 * comes from the frame's decoded image when present, otherwise from a Coil model taken from the
 * slide's media URLs. Apart from the debug trace, heroPresence is read only inside a draw lambda,
 * so its changes cause redraws rather than recomposition.
 */
package com.dortanor.xtv.ui.home

import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import coil3.toBitmap
import com.dortanor.xtv.BuildConfig
import com.dortanor.xtv.ui.theme.xtvBackground
import com.dortanor.xtv.ui.theme.xtvIsDark

@Composable
internal fun HomeHeroScene(
    frame: HomeHeroFrame,
    heroPresence: State<Float>,
    modifier: Modifier = Modifier,
) {
    val slideKey = frame.slide.key
    // Held in a remembered array so SideEffect can count each successful composition without
    // itself causing recomposition; keying on slideKey gives every slide a fresh count starting at
    // zero.
    val sceneCommits = remember(slideKey) { intArrayOf(0) }
    SideEffect { sceneCommits[0] += 1 }
    // Debug-only trace of hero presence, sampled at most every 80 ms except at the 0 and 1 endpoints.
    if (BuildConfig.DEBUG) {
        // Keyed on the array instance, so the collector restarts only when a new slide creates a
        // new counter.
        LaunchedEffect(sceneCommits) {
            var lastSample = 0L
            snapshotFlow { heroPresence.value }.collect { presence ->
                val now = SystemClock.uptimeMillis()
                // Throttles to one log per 80 ms, but 0 and 1 always pass. Example: presence 0.5
                // at 0, 30 and 90 ms after a log logs only at 90.
                if (now - lastSample < 80L && presence != 0f && presence != 1f) return@collect
                lastSample = now
                val photoAlpha = homeHeroPhotoAlpha(presence)
                // The scrim value uses the same formula as readingAlpha below, so the logged
                // number matches the drawn scrim strength.
                Log.d(
                    "XTV_HERO",
                    "presence=$presence photo=$photoAlpha ambient=${1f - photoAlpha} " +
                        "detail=${1f - 0.65f * presence} scrim=${0.55f * presence + 0.45f} " +
                        "sceneCompositions=${sceneCommits[0]}",
                )
            }
        }
    }
    val image = frame.image
    // Decodes once per image instance; a null image gives a null bitmap, which sends drawing to
    // the fallback model.
    val imageBitmap = remember(image) { image?.toBitmap()?.asImageBitmap() }
    val photo = Color(frame.color)
    val dark = xtvIsDark
    val base = xtvBackground
    val photoAmount = if (dark) 0.45f else 0.055f
    val photoExposure = lerp(base, photo, photoAmount)
    val inkGround = lerp(base, photo, if (dark) 0.17f else 0.012f)
    // Dark example: inkGround is 17% toward the photo color and photoExposure 45%, so
    // surfaceGround lands near 0.17 + 0.42 × 0.28 ≈ 29%; in light theme it is only about 3%.
    val surfaceGround = lerp(inkGround, photoExposure, 0.42f)
    val editorialArt = frame.art == HomeHeroArt.LANDSCAPE
    // Live media is always laid out as a logo, whatever the frame's art type.
    val contentLogo = frame.art == HomeHeroArt.LOGO || frame.slide.item.media.kind == "live"
    // Live media prefers the poster and other kinds the backdrop, each falling back to the other;
    // if both are blank, no artwork is drawn.
    val fallbackModel = remember(slideKey, frame.slide.item.media.kind, frame.slide.item.media.backdrop, frame.slide.item.media.poster) {
        val artwork = frame.slide.item.media
        if (artwork.kind == "live") artwork.poster.ifBlank { artwork.backdrop } else artwork.backdrop.ifBlank { artwork.poster }
    }
    BoxWithConstraints(modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .drawWithCache {
                    // Brushes are built in the cache block and reused across draws; this light is
                    // centered at 81% width and 32% height with a radius of 61% of the width.
                    val directionalLight = Brush.radialGradient(
                        0f to lerp(photo, photoExposure, 0.35f).copy(alpha = 0.38f),
                        0.45f to surfaceGround.copy(alpha = 0.18f),
                        1f to Color.Transparent,
                        center = Offset(size.width * 0.81f, size.height * 0.32f),
                        radius = size.width * 0.61f,
                    )
                    val tonalFog = Brush.verticalGradient(
                        0f to inkGround.copy(alpha = 0.30f),
                        0.63f to Color.Transparent,
                        1f to surfaceGround.copy(alpha = 0.62f),
                    )
                    onDrawBehind {
                        drawRect(directionalLight)
                        drawRect(tonalFog)
                    }
                },
        )
        val artHeight = maxHeight * 0.76f
        // The height is clamped to at least 1 to avoid dividing by zero; with no bitmap a 2:3
        // portrait is assumed. Example: maxHeight 600dp gives artHeight 456dp and width 304dp,
        // unless 48% of maxWidth is smaller.
        val naturalAspect = imageBitmap?.let { it.width.toFloat() / it.height.coerceAtLeast(1) } ?: (2f / 3f)
        // Offscreen compositing makes the DstIn masks below fade only the image's own pixels
        // instead of cutting through the backdrop behind it.
        val artSoftMask = Modifier
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithCache {
                val horizontal = Brush.horizontalGradient(
                    0f to Color.Transparent,
                    0.28f to Color.White,
                    0.92f to Color.White,
                    1f to Color.Transparent,
                )
                val vertical = Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.08f to Color.White,
                    0.58f to Color.White,
                    1f to Color.Transparent,
                )
                onDrawWithContent {
                    drawContent()
                    // DstIn scales the drawn art by the mask alpha, and the two masks multiply,
                    // fading the left 28%, right 8%, top 8% and bottom 42%.
                    drawRect(horizontal, blendMode = BlendMode.DstIn)
                    drawRect(vertical, blendMode = BlendMode.DstIn)
                }
            }
        // Landscape art fills the scene, logos sit centered at the end edge inside a fixed box,
        // and other art hugs the top end at its natural aspect; only logos skip the soft mask.
        val artModifier = (
            if (editorialArt) {
                Modifier.fillMaxSize()
            } else if (contentLogo) {
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = maxWidth * 0.12f)
                    .fillMaxHeight(0.56f)
                    .fillMaxWidth(0.33f)
            } else {
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = maxHeight * 0.02f, end = maxWidth * 0.045f)
                    .height(artHeight)
                    .width(minOf(artHeight * naturalAspect, maxWidth * 0.48f))
            }
            ).then(if (contentLogo) Modifier else artSoftMask)
        // Landscape art is cropped to cover the full scene; every other case is fitted so the
        // whole artwork stays visible.
        val artFit = if (editorialArt) ContentScale.Crop else ContentScale.Fit
        if (imageBitmap != null) {
            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                modifier = artModifier,
                contentScale = artFit,
            )
        } else if (fallbackModel.isNotBlank()) {
            AsyncImage(
                model = fallbackModel,
                contentDescription = null,
                modifier = artModifier,
                contentScale = artFit,
            )
        }
        // Drawn after the art, so this scrim covers it.
        Box(
            Modifier
                .fillMaxSize()
                .drawWithCache {
                    // Near-opaque across the left quarter and fully transparent from 84% onward;
                    // in dark theme, landscape art gets a slightly lighter middle band.
                    val reading = Brush.horizontalGradient(
                        0f to inkGround.copy(alpha = 0.99f),
                        0.25f to inkGround.copy(alpha = 0.96f),
                        0.43f to surfaceGround.copy(alpha = if (dark) 0.90f else 0.80f),
                        0.65f to surfaceGround.copy(alpha = if (dark) (if (editorialArt) 0.56f else 0.62f) else 0.20f),
                        0.84f to Color.Transparent,
                        1f to Color.Transparent,
                    )
                    val lighting = Brush.verticalGradient(
                        0f to inkGround.copy(alpha = if (dark) 0.22f else 0f),
                        0.28f to Color.Transparent,
                        0.48f to Color.Transparent,
                        0.72f to surfaceGround.copy(alpha = if (dark) 0.18f else 0.08f),
                        0.91f to surfaceGround.copy(alpha = if (dark) 0.34f else 0.20f),
                        1f to surfaceGround.copy(alpha = if (dark) 0.38f else 0.28f),
                    )
                    onDrawBehind {
                        // Ranges from 0.45 at presence 0 to 1.0 at presence 1, e.g. 0.725 at 0.5;
                        // reading the state here keeps changes in the draw phase.
                        val readingAlpha = heroPresence.value * 0.55f + 0.45f
                        drawRect(brush = reading, alpha = readingAlpha)
                        drawRect(brush = lighting)
                    }
                },
        )
    }
}
