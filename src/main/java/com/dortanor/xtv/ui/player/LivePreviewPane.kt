/*
 * Renders a focusable 16:9 live preview tile from the coordinator's playback state, with an
 * optional caption underneath. The collected state decides whether the tile can be clicked, which
 * overlay text appears and what the caption reads. Focus is kept in local remembered state and fed
 * into the depth profile that scales the tile and picks the border colour. A click only asks the
 * coordinator to retry or to expand to fullscreen, so every playback transition stays with the
 * coordinator and this composable only reads and requests.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dortanor.xtv.player.ContentDomain
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import com.dortanor.xtv.player.PlayerStatus
import com.dortanor.xtv.ui.theme.AdaptiveDepthEngine
import com.dortanor.xtv.ui.theme.xtvDarkPalette
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvSurfaceVariant
import com.dortanor.xtv.ui.theme.xtvTextSecondary

/**
 * Preview enfocable del canal live.
 * OK → expande el reproductor a pantalla completa; si hay error, reintenta.
 */
@Composable
fun LivePreviewPane(
    coordinator: PlaybackCoordinator,
    modifier: Modifier = Modifier,
    showTitle: Boolean = true,
) {
    // Each emission triggers recomposition, so isPreview, the overlays, the caption and the click
    // target are all recomputed from the same snapshot.
    val state by coordinator.playbackState.collectAsState()
    // Sólo es interactiva cuando hay un canal live en modo preview.
    val isPreview = state.domain == ContentDomain.LIVE && state.mode == PlaybackMode.PREVIEW
    // Escala controlada por profundidad según el foco (ver AdaptiveDepthEngine).
    val (focused, setFocused) = remember { mutableStateOf(false) }
    // The second argument is always false here, so the focus flag is the only thing that changes
    // the resolved profile.
    val profile = AdaptiveDepthEngine.resolveProfile(focused, false)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The border follows the same focus flag as the scale, so the highlight and the
        // enlargement change together.
        val borderColor = if (focused) xtvPrimary else xtvSurfaceVariant
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .graphicsLayer {
                    scaleX = profile.scale.value
                    scaleY = profile.scale.value
                }
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Black)
                .border(2.dp, borderColor, RoundedCornerShape(10.dp))
                .onFocusChanged { setFocused(it.isFocused) }
                .clickable(enabled = isPreview) {
                    // Con error se ofrece un reintento manual en vez de expandir.
                    if (state.status == PlayerStatus.ERROR) coordinator.manualRetry()
                    else coordinator.expandLiveToFullscreen()
                },
            contentAlignment = Alignment.Center,
        ) {
            // The anchor fills the box and is drawn before the overlay text, so any message sits
            // centred on top of it.
            LivePreviewAnchor(Modifier.fillMaxSize())
            // The branch order decides precedence: outside preview comes first, then error, then
            // tuning. An error before the first frame therefore shows the retry prompt, and a
            // preview that is playing with a frame shows no text.
            when {
                !isPreview -> Text(
                    text = "Selecciona un canal",
                    color = xtvDarkPalette.secondaryText,
                    fontSize = 12.sp,
                )
                state.status == PlayerStatus.ERROR -> Text(
                    text = "OK para reintentar",
                    color = xtvDarkPalette.live,
                    fontSize = 12.sp,
                )
                // Aviso hasta el primer frame o mientras hay buffering.
                !state.firstFrameRendered || state.status == PlayerStatus.BUFFERING -> Text(
                    text = "Sintonizando…",
                    color = Color.White,
                    fontSize = 12.sp,
                )
            }
        }
        if (showTitle) {
            val title = state.title
            // The title is used only while previewing; for example, a live preview whose title is
            // null still shows "Vista previa".
            val label = if (isPreview && title != null) title else "Vista previa"
            Text(
                text = label,
                color = xtvTextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
