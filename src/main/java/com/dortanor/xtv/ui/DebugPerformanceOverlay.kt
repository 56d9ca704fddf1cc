/*
 * Debug-build overlay in the top-right corner with the player's mode, status, buffer and retry
 * figures, read live from the coordinator.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.player.PlaybackCoordinator

@Composable
fun DebugPerformanceOverlay(playbackCoordinator: PlaybackCoordinator) {
    // Each new playback state recomposes the panel, so the figures follow the player live.
    val state by playbackCoordinator.playbackState.collectAsState()
    // Buffered time ahead of the playhead, clamped at zero. Buffered position 12000 ms with
    // current position 9500 ms shows 2500 ms; a buffered position behind the playhead shows 0, not
    // a negative figure.
    val bufferedMs = (state.bufferedPositionMs - state.currentPositionMs).coerceAtLeast(0L)
    // Filling the screen with TopEnd alignment pins the panel to the top-right corner, 12 dp from
    // the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        Column(
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // Monospace text keeps the figures from shifting sideways as digits change between
            // updates.
            listOf(
                "mode ${state.mode} · ${state.status}",
                "domain ${state.domain} · ${state.bufferProfile}",
                "buffer ${bufferedMs} ms · retry ${state.retryCount}",
                "first frame ${state.firstFrameRendered}",
            ).forEach { line ->
                Text(text = line, color = Color.White, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
