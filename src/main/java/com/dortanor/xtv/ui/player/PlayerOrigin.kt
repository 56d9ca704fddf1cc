/*
 * Builds a new return context from the latest snapshot plus one selection and passes it to a
 * callback; the class keeps no state, so each capture reads the snapshot again.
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
 * Takes the current [PlayerReturnContext] from [snapshot], merges the given
 * selection into it via [capture] and passes the result to [emit].
 * The current focus key is kept when none is given.
 */
class PlayerOrigin(
    private val snapshot: () -> PlayerReturnContext,
    private val emit: (PlayerReturnContext) -> Unit,
) {
    /**
     * The three optional ids are always overwritten, so a call without them clears earlier values
     * to null; only focusKey falls back to the current one.
     */
    fun capture(
        contentId: String,
        seriesId: String? = null,
        seasonNumber: Int? = null,
        episodeId: String? = null,
        focusKey: String? = null,
    ) {
        // Read once, so the copied fields and the fallback focus key come from the same snapshot.
        val current = snapshot()
        emit(
            current.copy(
                contentId = contentId,
                seriesId = seriesId,
                seasonNumber = seasonNumber,
                episodeId = episodeId,
                focusKey = focusKey ?: current.focusKey,
            ),
        )
    }
}

/*
 * Builds a per-screen PlayerOrigin that can capture a PlayerReturnContext (surface, collection and
 * category keys, list anchors, focused key) and pass it to the shared PlaybackCoordinator's
 * rememberReturnContext. Each call site gets a scope id that survives recreation. The latest
 * capture lambda goes through rememberUpdatedState, so the remembered PlayerOrigin reads current
 * arguments without being rebuilt. The extensions turn lazy list and grid scroll state into
 * PlayerListAnchor values for collectionAnchors.
 */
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
            owner = returnScope,
            surface = surface,
            contentId = null,
            categoryId = collectionKey,
            filter = categoryKey,
            anchors = collectionAnchors(),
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
            snapshot = { currentCapture.value() },
            emit = coordinator::rememberReturnContext,
        )
    }
}

fun LazyListState.playerAnchor(): PlayerListAnchor {
    // With no visible items, such as an empty list, key is null but the index and offset are
    // still recorded.
    val visibleItem = layoutInfo.visibleItemsInfo.firstOrNull()
    return PlayerListAnchor(
        key = visibleItem?.key?.toString(),
        index = firstVisibleItemIndex,
        offset = firstVisibleItemScrollOffset,
    )
}

fun LazyGridState.playerAnchor(): PlayerListAnchor {
    val visibleItem = layoutInfo.visibleItemsInfo.firstOrNull()
    return PlayerListAnchor(
        key = visibleItem?.key?.toString(),
        index = firstVisibleItemIndex,
        offset = firstVisibleItemScrollOffset,
    )
}
