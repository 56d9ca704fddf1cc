/*
 * Draws placeholder shapes shown while poster rows, catalog grids, landscape rows and channel
 * lists load, plus a secondary caption for loading text. Every layout is assembled from
 * XtvSkeletonBlock, a filled rounded rectangle. Each layout asks skeletonAlpha once and applies
 * that value to its container, so all of its blocks fade together. With reduced motion that value
 * is a fixed opacity, and otherwise it comes from an infinite transition owned by that layout's
 * composition.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.theme.XtvControlTokens
import com.dortanor.xtv.ui.theme.xtvSurfaceVariant
import com.dortanor.xtv.ui.theme.xtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvTypography

/**
 * Alpha pulsante compartido por los skeletons de carga de filas y grids de pósters.
 * Con movimiento reducido se devuelve un valor estático sin animación.
 */
@Composable
private fun skeletonAlpha(): Float {
    // Returns before rememberInfiniteTransition is called, so no animation is created at all when
    // reduced motion is on.
    if (HomeMotionEngine.reducedMotion()) return 0.7f
    // The transition is remembered in the caller's composition, so each skeleton layout runs its
    // own pulse.
    val transition = rememberInfiniteTransition(label = "xtv_skeleton")
    // Reverse repeat moves alpha from 0.45 up to 0.85 in 900 ms and back in another 900 ms, a full
    // cycle of 1800 ms.
    val alpha by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "xtv_skeleton_alpha",
    )
    // Reading the delegated value here makes the calling layout recompose on every animation
    // frame.
    return alpha
}

/**
 * A fixed-size rounded rectangle in the surface-variant color with no semantics of its own. It has
 * no pulse of its own; the opacity comes from the container that holds it.
 */
@Composable
fun XtvSkeletonBlock(
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    radius: Dp = XtvControlTokens.cardRadius,
) {
    Box(
        modifier = modifier
            .size(width = width, height = height)
            .background(
                color = xtvSurfaceVariant,
                shape = RoundedCornerShape(radius),
            ),
    )
}

/** Fila horizontal de skeletons de pósters (2:3). */
@Composable
fun XtvPosterSkeletonRow(
    modifier: Modifier = Modifier,
    posterWidth: Dp = 152.dp,
    count: Int = 7,
    contentDescription: String = "Cargando contenido",
) {
    // One alpha for the whole row keeps every card's fade in step.
    val alpha = skeletonAlpha()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .alpha(alpha)
            .semantics(mergeDescendants = false) {
                // Only this Row carries a description, so accessibility services read a single
                // loading label instead of one per block.
                this.contentDescription = contentDescription
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each item is a 2:3 poster block with two caption bars under it. With the default 152 dp
        // width, the bars are about 118.6 dp and 63.8 dp wide.
        repeat(count) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A height of 1.5 times the width gives the 2:3 shape, so 152 dp becomes 228 dp.
                XtvSkeletonBlock(width = posterWidth, height = posterWidth * 1.5f)
                XtvSkeletonBlock(width = posterWidth * 0.78f, height = 12.dp, radius = 6.dp)
                XtvSkeletonBlock(width = posterWidth * 0.42f, height = 10.dp, radius = 5.dp)
            }
        }
    }
}

/** Grid de skeletons de pósters 2:3 para vistas de catálogo. */
@Composable
fun XtvPosterSkeletonGrid(
    modifier: Modifier = Modifier,
    columns: Int = 6,
    rows: Int = 2,
    contentDescription: String = "Cargando catálogo",
) {
    val alpha = skeletonAlpha()
    // Calcula el ancho de cada card a partir del ancho disponible para llenar toda la fila.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .alpha(alpha)
            .semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
            },
    ) {
        val spacing = 12.dp
        // Removes the gaps between columns from the available width and divides what is left
        // evenly. For example, 1000 dp with 6 columns gives (1000 − 60) / 6 ≈ 156.7 dp per card,
        // and each card is then about 235 dp tall. Columns must be at least one, since it is the
        // divisor.
        val cardWidth = (maxWidth - spacing * (columns - 1)) / columns
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Rows are not scrolled or clipped here, so the total height grows with rows × card
            // height plus 16 dp gaps.
            repeat(rows) {
                Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                    repeat(columns) {
                        XtvSkeletonBlock(
                            width = cardWidth,
                            height = cardWidth * 1.5f,
                        )
                    }
                }
            }
        }
    }
}

/** Fila horizontal de skeletons 16:9. */
@Composable
fun XtvLandscapeSkeletonRow(
    modifier: Modifier = Modifier,
    cardWidth: Dp = 264.dp,
    count: Int = 4,
) {
    val alpha = skeletonAlpha()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .alpha(alpha),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(count) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A 16:9 block, so the default 264 dp card is 148.5 dp tall, with one caption bar
                // at 60% of that width.
                XtvSkeletonBlock(width = cardWidth, height = cardWidth * 9f / 16f)
                XtvSkeletonBlock(width = cardWidth * 0.6f, height = 12.dp, radius = 6.dp)
            }
        }
    }
}

/** Lista vertical de skeletons de fila de canales. */
@Composable
fun XtvRowSkeletonList(
    modifier: Modifier = Modifier,
    count: Int = 6,
) {
    // Both bar widths are fixed dp values, so this list does not scale with the width it is given.
    val alpha = skeletonAlpha()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .alpha(alpha),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        repeat(count) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 44 dp square followed by two text bars, centered inside a row 56 dp high.
                XtvSkeletonBlock(width = 44.dp, height = 44.dp, radius = 8.dp)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    XtvSkeletonBlock(width = 180.dp, height = 12.dp, radius = 6.dp)
                    XtvSkeletonBlock(width = 96.dp, height = 10.dp, radius = 5.dp)
                }
            }
        }
    }
}

/** Texto secundario de carga. */
@Composable
fun XtvSkeletonCaption(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Plain text in secondary color with no alpha animation, so it stays steady beside the pulsing
    // blocks.
    Text(
        text = text,
        modifier = modifier,
        color = xtvTextSecondary,
        style = xtvTypography.bodyMedium,
    )
}
