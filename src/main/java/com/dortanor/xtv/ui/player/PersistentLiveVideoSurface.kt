/*
 * Keeps one Media3 PlayerView floating above the Compose tree so live video can switch between an
 * inline preview slot and fullscreen. LivePreviewAnchor reports its root-space bounds to a
 * LiveViewportController supplied through a composition local. PersistentLiveVideoSurface reads
 * those bounds along with the coordinator's playback state and surface mode to offset and size the
 * view. It gives the view the coordinator's player only while live content is shown. Preview
 * placement depends on an anchor having been laid out first.
 */
package com.dortanor.xtv.ui.player

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.dortanor.xtv.R
import com.dortanor.xtv.performance.SurfaceMode
import com.dortanor.xtv.player.ContentDomain
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.PlaybackMode
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Defaults to null, so an anchor placed outside a provider reports nothing.
 */
val LocalLiveViewportController = compositionLocalOf<LiveViewportController?> { null }

@Composable
fun LivePreviewAnchor(
    modifier: Modifier = Modifier,
    controller: LiveViewportController? = LocalLiveViewportController.current
) {
    Box(
        modifier = modifier.onGloballyPositioned { coordinates ->
            if (coordinates.isAttached) {
                // Bounds are in root pixels and are reported again on every layout pass while the
                // anchor is attached.
                controller?.reportPreview(coordinates.boundsInRoot())
            }
        }
    )
}

@Composable
fun PersistentLiveVideoSurface(
    coordinator: PlaybackCoordinator,
    controller: LiveViewportController,
    modifier: Modifier = Modifier
) {
    val surfaceMode by coordinator.videoSurfaceMode.collectAsState()
    // Remembered per coordinator so the mapped flow is not rebuilt on each recomposition;
    // distinctUntilChanged means only changes to domain, mode or first-frame flag recompose.
    val playback by remember(coordinator) {
        coordinator.playbackState.map { state ->
            Triple(state.domain, state.mode, state.firstFrameRendered)
        }.distinctUntilChanged()
    }.collectAsState(
        initial = coordinator.playbackState.value.let { Triple(it.domain, it.mode, it.firstFrameRendered) }
    )

    val liveActive = playback.first == ContentDomain.LIVE && playback.second in setOf(PlaybackMode.PREVIEW, PlaybackMode.FULLSCREEN)
    val liveFullscreen = liveActive && playback.second == PlaybackMode.FULLSCREEN
    val previewBounds = controller.previewBoundsInRoot
    // Requires at least 2 pixels each way, so an anchor still at 0x0 before layout gives no
    // preview.
    val showPreview = liveActive && !liveFullscreen && previewBounds.width >= 2f && previewBounds.height >= 2f
    val density = LocalDensity.current

    val geometryModifier = when {
        liveFullscreen -> Modifier.fillMaxSize()
        // The offset stays in pixels, while the size converts pixels to dp; for example, 320 px
        // wide at density 2 becomes 160 dp.
        showPreview -> Modifier
            .offset { IntOffset(previewBounds.left.roundToInt(), previewBounds.top.roundToInt()) }
            .size(
                width = with(density) { previewBounds.width.toDp() },
                height = with(density) { previewBounds.height.toDp() }
            )
        else -> Modifier.size(1.dp)
    }

    // The player view is recreated whenever the surface mode changes, since the layout differs.
    key(surfaceMode) {
        AndroidView(
            factory = { context ->
                val view = (LayoutInflater.from(context).inflate(
                    if (surfaceMode == SurfaceMode.TEXTURE_VIEW) R.layout.view_player_texture else R.layout.view_player_surface,
                    null
                ) as PlayerView).apply {
                    // The view takes no controls and no focus, and stays transparent so nothing
                    // opaque covers the area before frames arrive.
                    useController = false
                    isFocusable = false
                    descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    setShutterBackgroundColor(Color.TRANSPARENT)
                    setBackgroundColor(Color.TRANSPARENT)
                    setEnableComposeSurfaceSyncWorkaround(true)
                }
                view
            },
            modifier = modifier.then(geometryModifier),
            onRelease = { view ->
                coordinator.reportVideoOutputVisibility(System.identityHashCode(view), false)
                view.player = null
            },
            update = { view ->
                val attach = liveActive && (liveFullscreen || showPreview)
                coordinator.reportVideoOutputVisibility(System.identityHashCode(view), attach)
                view.visibility = if (attach || liveFullscreen || showPreview) View.VISIBLE else View.INVISIBLE
                val targetPlayer = if (attach) coordinator.player else null
                if (view.player !== targetPlayer) {
                    Log.i(
                        "XTV_LIVE_SURFACE",
                        "attach=${targetPlayer != null} mode=${playback.second} frame=${previewBounds.width.toInt()}x${previewBounds.height.toInt()} surface=$surfaceMode"
                    )
                    view.player = targetPlayer
                }
            }
        )
    }
}
