/*
 * Shows caller content in a full-screen dialog over a dark scrim that fades and slides in, then
 * fades out before the dialog is dismissed. One Animatable, reveal, drives the scrim opacity, the
 * content alpha and its vertical offset. The closing flag flips the animation's target, and when
 * the exit animation finishes the stored callback runs. The content lambda receives close, so
 * content can dismiss the sheet with its own follow-up action, while the back key and dialog
 * dismiss requests go through the same path.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.dortanor.xtv.ui.home.HomeMotionEngine

@Composable
fun TvPlayerSheet(
    title: String,
    onDismiss: () -> Unit,
    initialFocus: FocusRequester,
    alignment: Alignment = Alignment.Center,
    scrimAlpha: Float = 0.42f,
    content: @Composable BoxScope.(close: (() -> Unit) -> Unit) -> Unit,
) {
    val reduced = HomeMotionEngine.reducedMotion()
    // With reduced motion the sheet starts fully revealed, so no entrance animation plays.
    val reveal = remember { Animatable(if (reduced) 1f else 0f) }
    var closing by remember { mutableStateOf(false) }
    var afterClose by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Only the first call counts; later calls made while closing are ignored, so the callback
    // passed first is the one that runs.
    fun close(after: () -> Unit) {
        if (!closing) {
            afterClose = after
            closing = true
        }
    }

    // Keyed on closing, so calling close restarts the effect in the opposite direction. For
    // example, at reveal 0.5 mid-entrance, close animates from 0.5 to 0 over 140 ms.
    LaunchedEffect(closing, reduced) {
        reveal.animateTo(
            if (closing) 0f else 1f,
            tween(
                durationMillis = when {
                    reduced -> 0
                    closing -> 140
                    else -> 220
                },
                easing = FastOutSlowInEasing,
            ),
        )
        // Runs only after animateTo completes, so the callback fires once the sheet is fully
        // hidden; onDismiss is the fallback if no callback was stored.
        if (closing) (afterClose ?: onDismiss).invoke()
    }

    Dialog(
        onDismissRequest = { close(onDismiss) },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        val view = LocalView.current
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.let { window ->
                window.setDimAmount(0f)
                // Window dimming and window animations are switched off, so the scrim and the
                // graphics-layer animation are the only visible transition.
                window.setWindowAnimations(0)
            }
        }
        LaunchedEffect(Unit) {
            // Wait for the first frame before requesting focus.
            withFrameNanos { }
            // Any exception from requestFocus is swallowed, so a missing focus target does not
            // crash the sheet.
            runCatching { initialFocus.requestFocus() }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind { drawRect(Color.Black.copy(alpha = reveal.value * scrimAlpha.coerceIn(0f, 1f))) }
                .semantics { contentDescription = title }
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.Back) {
                        // Back is consumed on both key down and key up but acts only on down, so
                        // one press triggers close once.
                        if (event.type == KeyEventType.KeyDown) close(onDismiss)
                        true
                    } else {
                        // While closing, every other key is consumed, which blocks input to the
                        // content during the exit animation.
                        closing
                    }
                },
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        alpha = reveal.value
                        // Content rises from 12 dp below its place; at reveal 0.5 the offset is 6
                        // dp.
                        translationY = 12.dp.toPx() * (1f - reveal.value)
                    },
                contentAlignment = alignment,
            ) { content(::close) }
        }
    }
}
