package com.dortanor.xtv.ui.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * Draws a TV seek bar and turns D-pad and accessibility actions into preview, confirm and cancel
 * callbacks. The caller owns the preview position. This composable only reports what the user
 * asked for, and it shows previewPositionMs when that is non-null, otherwise positionMs.
 */
@Composable
fun TvPlaybackTimeline(
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long,
    previewPositionMs: Long?,
    onPreview: (Long) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    onFocusChanged: (Boolean) -> Unit = {}
) {
    // A zero or negative duration disables focus, key handling and the accessibility actions.
    val enabled = durationMs > 0L
    // Used only as a divisor and as a range bound, so a duration of 0 yields fractions of 0 rather
    // than dividing by zero.
    val safeDurationMs = durationMs.coerceAtLeast(1L)
    // A pending preview wins over the real position, clamped to the track; for example position
    // 30000, preview 90000 and duration 60000 shows 60000.
    val shownPositionMs = (previewPositionMs ?: positionMs).coerceIn(0L, durationMs.coerceAtLeast(0L))
    var focused by remember { mutableStateOf(false) }
    // The track grows from 4 dp to 8 dp over 160 ms while it has focus, and shrinks back when
    // focus leaves.
    val trackThickness by animateFloatAsState(
        targetValue = if (focused) 8f else 4f,
        animationSpec = tween(160),
        label = "TimelineVisualThickness"
    )

    Box(
        modifier = modifier
            .height(34.dp)
            .onFocusChanged {
                focused = it.isFocused
                onFocusChanged(it.isFocused)
                // Leaving the bar with a pending preview discards it, so a preview never outlives
                // focus.
                if (!it.isFocused && previewPositionMs != null) onCancel()
            }
            .semantics(mergeDescendants = false) {
                contentDescription = "Progreso de reproducción"
                stateDescription = if (previewPositionMs != null) {
                    "Vista previa ${formatTimeMs(shownPositionMs)}. OK para confirmar"
                } else {
                    "${formatTimeMs(shownPositionMs)} de ${formatTimeMs(durationMs)}"
                }
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = shownPositionMs.toFloat(),
                    range = 0f..safeDurationMs.toFloat()
                )
                if (!enabled) disabled()
                // NaN and infinite targets are rejected before the conversion to Long. Valid
                // targets are clamped to the real duration and reported as a preview, not applied
                // directly.
                setProgress { target ->
                    if (!enabled || target.isInfinite() || target.isNaN()) return@setProgress false
                    onPreview(target.toLong().coerceIn(0L, durationMs))
                    true
                }
                onClick(label = "Confirmar posición") {
                    // Confirming needs an existing preview; returning false reports the action as
                    // not performed.
                    if (!enabled || previewPositionMs == null) return@onClick false
                    onConfirm()
                    true
                }
            }
            .onPreviewKeyEvent { event ->
                val seekKey = event.key == Key.DirectionLeft || event.key == Key.DirectionRight
                val confirmKey = event.key == Key.DirectionCenter || event.key == Key.Enter
                val handledKey = seekKey || confirmKey

                // While disabled, every key, key-ups included, passes through to other handlers.
                if (!enabled) return@onPreviewKeyEvent false
                // Swallow the key-up of keys handled on key-down
                if (event.type == KeyEventType.KeyUp && handledKey) return@onPreviewKeyEvent true
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false

                when (event.key) {
                    Key.DirectionLeft, Key.DirectionRight -> {
                        // Each press moves 10 seconds from the shown position, so presses build on
                        // the preview. From 30000, two Right presses ask for 40000 and then 50000,
                        // provided the caller passes each preview back as previewPositionMs.
                        val delta = if (event.key == Key.DirectionRight) 10_000L else -10_000L
                        onPreview((shownPositionMs + delta).coerceIn(0L, durationMs))
                        true
                    }
                    // Center and Enter are consumed even without a preview, so they never fall
                    // through from here.
                    Key.DirectionCenter, Key.Enter -> {
                        if (previewPositionMs != null) onConfirm()
                        true
                    }
                    // Back is consumed only when it cancels a pending preview; otherwise returning
                    // false leaves it for other handlers.
                    Key.Back -> {
                        if (previewPositionMs != null) {
                            onCancel()
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
            .focusable(enabled = enabled)
    ) {
        Canvas(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            // trackThickness is in dp and is converted on every draw, so the animated value
            // follows screen density.
            val thicknessPx = trackThickness.dp.toPx()
            // Top edge that centers the track vertically within the canvas height.
            val centerY = (size.height - thicknessPx) / 2f
            val radius = CornerRadius(thicknessPx / 2f)

            // Three layers are drawn in order on the same band: the dim full-width track, the
            // buffered part, and then the played or previewed part on top.
            drawRoundRect(
                color = Color.White.copy(alpha = 0.22f),
                topLeft = Offset(0f, centerY),
                size = Size(size.width, thicknessPx),
                cornerRadius = radius
            )

            val duration = safeDurationMs.toFloat()
            // Clamped so a buffered value that is negative or past the duration stays within the
            // track.
            val bufferFraction = if (enabled) (bufferedMs.toFloat() / duration).coerceIn(0f, 1f) else 0f
            drawRoundRect(
                color = Color.White.copy(alpha = 0.44f),
                topLeft = Offset(0f, centerY),
                size = Size(size.width * bufferFraction, thicknessPx),
                cornerRadius = radius
            )

            val progressFraction = (shownPositionMs.toFloat() / duration).coerceIn(0f, 1f)
            drawRoundRect(
                color = Color.White,
                topLeft = Offset(0f, centerY),
                size = Size(size.width * progressFraction, thicknessPx),
                cornerRadius = radius
            )

            // The knob is drawn only while focused, at the end of the progress fill.
            if (focused) {
                drawCircle(
                    color = Color.White,
                    radius = 8.dp.toPx(),
                    center = Offset(size.width * progressFraction, size.height / 2f)
                )
            }
        }
    }
}
