/*
 * Draws one artwork tile: the box background and the title's initials act as a placeholder until
 * the image has loaded and its fade-in has reached full opacity. The image loader's callbacks set
 * a loaded flag, which drives an animated alpha. The initials stay composed while the flag is
 * false or the alpha is still below one. Immersive posters also get a dim cropped copy of the
 * image and a gradient underneath. A successful load can report the image's width-to-height ratio
 * to the caller.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.theme.xtvDarkPalette
import com.dortanor.xtv.ui.theme.xtvSurface
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvTypography

/**
 * Artwork with an initials placeholder that stays until the loaded image has fully faded in.
 */
@Composable
fun XtvArtwork(
    url: String?,
    title: String,
    format: XtvArtworkFormat,
    modifier: Modifier = Modifier,
    immersiveOverlay: Boolean = false,
    posterCrop: Boolean = false,
    onIntrinsicAspect: ((Float) -> Unit)? = null,
    logoContainerPadding: Dp = 20.dp,
    isSmallLogoFallback: Boolean = false,
    fadeDurationMs: Int = 200,
    cornerRadius: Dp = 0.dp,
) {
    // Keyed on url, so a new url resets the flag to false and the fade restarts from zero.
    var imageLoaded by remember(url) { mutableStateOf(false) }
    val reducedMotion = HomeMotionEngine.reducedMotion()
    // Under reduced motion the tween lasts 0 ms, so alpha jumps straight to its target. A negative
    // fadeDurationMs is clamped to 0.
    val fadeAlpha by animateFloatAsState(
        targetValue = if (imageLoaded) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (reducedMotion) 0 else fadeDurationMs.coerceAtLeast(0),
        ),
        label = "artworkFade",
    )
    val isLogo = format == XtvArtworkFormat.Logo
    val placeholderBackground = if (isLogo) XtvChannelLogoMatte else xtvSurface
    Box(
        modifier = modifier.clip(RoundedCornerShape(cornerRadius)).background(placeholderBackground),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn first so this backdrop sits beneath both the initials and the main image.
        if (immersiveOverlay && format == XtvArtworkFormat.Poster && !url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(0.17f),
                contentScale = ContentScale.Crop,
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                xtvSurface.copy(alpha = 0.35f),
                                Color.Transparent,
                                xtvSurface.copy(alpha = 0.30f),
                            ),
                        ),
                    ),
            )
        }
        // Initials persist during the fade. Just after onSuccess the flag is true but alpha may be
        // 0.3, so they still show. After onError, alpha animates back toward 0 and they stay.
        if (!imageLoaded || fadeAlpha < 1f) {
            // Empty pieces from repeated spaces are filtered out, so "the  dark knight" yields
            // "TD". An empty or all-blank title yields an empty string.
            val initials = title
                .split(" ")
                .filter { it.isNotBlank() }
                .take(2)
                .joinToString("") { it.take(1).uppercase() }
            Text(
                text = initials,
                style = xtvTypography.headlineMedium,
                color = if (isLogo) xtvDarkPalette.background else xtvTextSecondary,
                modifier = Modifier.padding(12.dp),
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
        if (!url.isNullOrBlank()) {
            // Crop fills the box for cropped posters and small-logo landscape fallbacks.
            // Everything else is fitted whole.
            val contentScale = when {
                posterCrop && format == XtvArtworkFormat.Poster -> ContentScale.Crop
                isSmallLogoFallback && format == XtvArtworkFormat.Landscape -> ContentScale.Crop
                else -> ContentScale.Fit
            }
            // Logos get inset padding. Because it is applied after fillMaxSize, it shrinks the
            // image inside the full box.
            val innerPadding = when {
                isLogo -> logoContainerPadding
                else -> 0.dp
            }
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(fadeAlpha)
                    .padding(innerPadding),
                onSuccess = { event ->
                    imageLoaded = true
                    val w = event.painter.intrinsicSize.width
                    val h = event.painter.intrinsicSize.height
                    if (!w.isInfinite() && !w.isNaN() && !h.isInfinite() && !h.isNaN() && h > 0f && onIntrinsicAspect != null) {
                        onIntrinsicAspect(w / h)
                    }
                },
                onError = { imageLoaded = false },
                contentScale = contentScale,
            )
        }
    }
}
