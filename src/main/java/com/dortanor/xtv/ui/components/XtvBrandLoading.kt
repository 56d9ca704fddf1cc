/*
 * Draws the brand logo with a white highlight sweeping around its ring, and a full-screen loading
 * view that stacks that logo over a message. XtvLoadingMark runs an infinite transition that
 * yields an angle, then draws the vector and the highlight wedge inside an offscreen layer so that
 * the wedge colours only pixels the logo already painted. XtvBrandLoading sizes the logo from the
 * available height and centres it with the text.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dortanor.xtv.R
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.theme.XtvBackground
import com.dortanor.xtv.ui.theme.XtvIsDark
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary

/**
 * Logo con una luz que circula por el anillo. `animated = false` (o el
 * movimiento reducido) lo deja estático.
 */
@Composable
fun XtvLoadingMark(
    modifier: Modifier = Modifier,
    animated: Boolean = true,
) {
    // When this is false, no transition is created and the draw pass takes the plain branch.
    val spin = animated && !HomeMotionEngine.reducedMotion()
    val shine = if (spin) {
        // The phase runs linearly from 0 to 360 over 2400 ms and jumps back to 0. drawArc reads it
        // as degrees clockwise from three o'clock, so the wedge makes one full turn every 2.4 s at
        // constant speed.
        val phase by rememberInfiniteTransition(label = "xtv_brand_shine").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 2400, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "ring_shine_phase",
        )
        phase
    } else {
        // This value is never read, because the draw block only draws the arc when spin is true.
        0f
    }
    // En modo oscuro el vector se pinta tal cual; en claro se tiñe con XtvTextPrimary.
    Image(
        painter = painterResource(R.drawable.xtv_logo),
        contentDescription = "XTV",
        // La altura la fija cada host vía `modifier`.
        modifier = modifier
            .aspectRatio(1.3802282f)
            .drawWithContent {
            if (!spin) {
                drawContent()
            } else {
                // The layer isolates the logo, so SrcAtop blends the wedge against the logo's own
                // pixels instead of whatever lies beneath the Image. Without the layer, the wedge
                // would also light up the background.
                val overlayPaint = Paint()
                drawIntoCanvas { canvas ->
                    canvas.saveLayer(Rect(Offset.Zero, size), overlayPaint)
                }
                drawContent()
                // Cuña brillante blanca: solo toca píxeles ya pintados por el
                // vector (SrcAtop dentro del saveLayer).
                val sweep = 52f
                // The ring geometry scales with the drawn height. At 100 px high (about 138 px
                // wide), the stroke is 5.5 px and the radius is 48 px, centred at x ≈ 49 px. With
                // shine = 90, the 52° wedge spans 64° to 116°, which is the bottom of the ring.
                val groove = size.height * 0.055f
                val radius = size.height * 0.48f
                drawArc(
                    color = Color.White.copy(alpha = 0.78f),
                    startAngle = shine - sweep / 2f,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = Offset(
                        x = size.width * 0.355f - radius,
                        y = size.height * 0.5f - radius,
                    ),
                    size = Size(radius * 2f, radius * 2f),
                    style = Stroke(width = groove),
                    blendMode = BlendMode.SrcAtop,
                )
                // This closes the layer opened above and composites it onto the canvas, so every
                // saveLayer needs this matching restore.
                drawIntoCanvas { canvas -> canvas.restore() }
            }
        },
        colorFilter = if (XtvIsDark) null else ColorFilter.tint(XtvTextPrimary),
    )
}

/**
 * Pre-carga de marca: el logo vectorial con la luz recorriéndolo y un mensaje
 * debajo.
 *
 * `withBackground = false` deja el fondo transparente.
 */
@Composable
fun XtvBrandLoading(
    message: String = "Preparando XTV…",
    withBackground: Boolean = true,
    animated: Boolean = true,
) {
    // maxHeight drives the logo size. At 540 dp, 28 % gives 151.2 dp, which is clamped to 132 dp.
    // At 300 dp, 84 dp is raised to 88 dp.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (withBackground) Modifier.background(XtvBackground) else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Alto del logo: 28 % del alto disponible, acotado entre 88 y 132 dp.
        val markHeight = (maxHeight * 0.28f).coerceIn(88.dp, 132.dp)
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Only the height is passed in, and aspectRatio derives the width, so 132 dp high
            // gives about 182 dp wide.
            XtvLoadingMark(
                modifier = Modifier.height(markHeight),
                animated = animated,
            )
            // The fixed gap keeps the message at the same distance under the logo whatever size
            // the logo takes.
            Spacer(modifier = Modifier.height(18.dp))
            // The message gets no maximum width or line limit, so long text wraps within the
            // Column's width.
            Text(
                text = message,
                color = XtvTextSecondary,
                fontSize = 13.sp,
            )
        }
    }
}
