/*
 * Builds a per-screen PlayerOrigin that can capture a PlayerReturnContext (surface, collection and
 * category keys, list anchors, focused key) and pass it to the shared PlaybackCoordinator's
 * rememberReturnContext. Each call site gets a scope id that survives recreation. The latest
 * capture lambda goes through rememberUpdatedState, so the remembered PlayerOrigin reads current
 * arguments without being rebuilt. The extensions turn lazy list and grid scroll state into
 * PlayerListAnchor values for collectionAnchors.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.dortanor.xtv.player.PlaybackCoordinator
import java.util.UUID

/**
 * Defaults to null, so readers must handle the case where no composable above provides an origin.
 */
val LocalPlayerOriginRecorder = staticCompositionLocalOf<PlayerOrigin?> { null }

@Composable
fun rememberPlayerOrigin(
    surface: String,
    collectionKey: String? = null,
    categoryKey: String? = null,
    focusKey: () -> String? = { null },
    collectionAnchors: () -> Map<String, PlayerListAnchor> = { emptyMap() },
): PlayerOrigin {
    val context = LocalContext.current
    val coordinator = remember(context) { PlaybackCoordinator.getInstance(context) }
    // Saved with rememberSaveable so the same screen entry keeps one scope id across configuration
    // changes and restored state.
    val returnScope = rememberSaveable { UUID.randomUUID().toString() }
    val captureContext = {
        PlayerReturnContext(
            scopeId = returnScope,
            surface = surface,
            collectionKey = collectionKey,
            categoryKey = categoryKey,
            collectionAnchors = collectionAnchors(),
            focusKey = focusKey(),
        )
    }
    // Holds the newest lambda, so the origin built once below still captures the current surface,
    // keys, anchors and focus.
    val currentCapture = rememberUpdatedState(captureContext)
    // Keyed only on coordinator and scope, so changing surface or keys reuses the same
    // PlayerOrigin.
    return remember(coordinator, returnScope) {
        PlayerOrigin(
            capture = { currentCapture.value() },
            remember = coordinator::rememberReturnContext,
        )
    }
}

fun LazyListState.playerAnchor(): PlayerListAnchor {
    // With no visible items, such as an empty list, itemKey is null but the index and offset are
    // still recorded.
    val visibleItem = layoutInfo.visibleItemsInfo.firstOrNull()
    return PlayerListAnchor(
        itemKey = visibleItem?.key?.toString(),
        firstVisibleItemIndex = firstVisibleItemIndex,
        firstVisibleItemScrollOffset = firstVisibleItemScrollOffset,
    )
}

fun LazyGridState.playerAnchor(): PlayerListAnchor {
    val visibleItem = layoutInfo.visibleItemsInfo.firstOrNull()
    return PlayerListAnchor(
        itemKey = visibleItem?.key?.toString(),
        firstVisibleItemIndex = firstVisibleItemIndex,
        firstVisibleItemScrollOffset = firstVisibleItemScrollOffset,
    )
}
