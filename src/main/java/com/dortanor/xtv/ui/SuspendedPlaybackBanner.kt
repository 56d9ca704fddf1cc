/*
 * Banner over every screen while playback is suspended: it names what was playing and offers to
 * resume it or to close it.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.player.PlayerUiState
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import kotlinx.coroutines.delay

/**
 * The banner only displays the given state; resuming and closing are left to the two callbacks.
 */
@Composable
fun SuspendedPlaybackBanner(
    state: PlayerUiState,
    onResume: () -> Unit,
    onDismiss: () -> Unit,
) {
    val resumeFocus = remember { FocusRequester() }
    // Keyed on Unit, so focus goes to the resume button once, when the banner appears. The short
    // delay lets the button attach first, and runCatching ignores a request that still fails.
    LaunchedEffect(Unit) {
        delay(100)
        runCatching { resumeFocus.requestFocus() }
    }
    // Filling the screen with BottomCenter alignment places the bar at the bottom, inset 48 dp
    // sideways and 36 dp vertically.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 48.dp, vertical = 36.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Capped at 860 dp wide on a 96 % opaque surface, so the screen behind shows through only
        // faintly.
        Row(
            modifier = Modifier
                .widthIn(max = 860.dp)
                .background(XtvSurface.copy(alpha = 0.96f), RoundedCornerShape(20.dp))
                .padding(horizontal = 24.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The weight gives the text column all width the buttons leave, so the buttons keep
            // their size and a long title is cut with an ellipsis.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = "Reproducción en pausa",
                    color = XtvTextSecondary,
                    fontSize = 14.sp,
                )
                // A missing title shows the generic "Contenido".
                Text(
                    text = state.title ?: "Contenido",
                    color = XtvTextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null or blank subtitle adds no line at all, so the bar does not grow an empty
                // row.
                state.subtitle?.takeIf { it.isNotBlank() }?.let {
                    Text(text = it, color = XtvTextSecondary, fontSize = 14.sp, maxLines = 1)
                }
            }
            // Placed first and styled as primary; this is also the button that takes the initial
            // focus.
            XtvButton(
                onClick = onResume,
                modifier = Modifier.focusRequester(resumeFocus),
                style = XtvActionStyle.Primary,
            ) { Text("Continuar") }
            // Closing calls onDismiss.
            XtvButton(onClick = onDismiss) { Text("Cerrar") }
        }
    }
}
