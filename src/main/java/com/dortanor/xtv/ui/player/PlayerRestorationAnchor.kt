/*
 * Restores a paged title grid to a saved position when the player returns, and reports when a
 * player context goes away. RestorePagedPlayerAnchor waits for the first load, pages forward until
 * the saved index is loaded, then scrolls to the title matching the saved key or to the clamped
 * index. PlayerRestorationFocus keeps the last non-null context across recompositions and passes
 * it to the callback once the context becomes null.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import com.dortanor.xtv.data.Title
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun RestorePagedPlayerAnchor(
    origin: PlayerReturnContext?,
    categoryReady: Boolean,
    items: LazyPagingItems<Title>,
    grid: LazyGridState
) {
    // Restarts when the owner or the category readiness changes; the restore
    // only runs once a "catalog" anchor exists and the category is ready.
    LaunchedEffect(origin?.owner, categoryReady) {
        val requestContext = origin ?: return@LaunchedEffect
        val anchors = requestContext.anchors ?: return@LaunchedEffect
        val anchor = anchors["catalog"] ?: return@LaunchedEffect
        if (!categoryReady) return@LaunchedEffect
        // Two frames pass before the paging state is read, giving the grid and items a chance to
        // compose first.
        withFrameNanos {}
        withFrameNanos {}

        // Wait up to 25 seconds for a non-empty list whose refresh has finished.
        withTimeoutOrNull(25_000L) {
            snapshotFlow {
                items.itemCount > 0 && items.loadState.refresh !is LoadState.Loading
            }.first { it }
        }

        // Each round asks for one more page; the loop ends after 20 rounds, at the end of
        // pagination, when a page takes over 5 seconds, or on an append error.
        var attempts = 0
        while (items.itemCount > 0 &&
            anchor.index >= items.itemCount &&
            attempts < 20
        ) {
            attempts += 1
            val append = items.loadState.append
            if (append is LoadState.NotLoading && append.endOfPaginationReached) break
            val loadedCount = items.itemCount
            // Accessing the last loaded item drives Paging's append boundary.
            items[loadedCount - 1]
            val grew = withTimeoutOrNull(5_000L) {
                snapshotFlow {
                    items.itemCount to items.loadState.append
                }.first { (count, append) ->
                    count > loadedCount ||
                        append is LoadState.Error ||
                        (append is LoadState.NotLoading &&
                            append.endOfPaginationReached)
                }
            }
            if (grew == null || items.loadState.append is LoadState.Error) break
        }

        if (items.itemCount == 0) return@LaunchedEffect
        // A title matches by bare id or by the kind::id form, so a key in either shape is found;
        // only loaded items are searched.
        val anchorMatchIndex = items.itemSnapshotList.items.indexOfFirst { title ->
            title.id == anchor.key || "${title.kind}::${title.id}" == anchor.key
        }
        // Without a match the saved index is clamped: with 30 loaded items and index 45 the grid
        // scrolls to 29.
        val target = when {
            anchorMatchIndex >= 0 -> anchorMatchIndex
            else ->
                anchor.index.coerceIn(0, items.itemCount - 1)
        }
        // A negative saved offset is raised to 0.
        grid.scrollToItem(target, anchor.offset.coerceAtLeast(0))
    }
}

@Composable
fun PlayerRestorationFocus(
    origin: PlayerReturnContext?,
    onClosed: suspend (PlayerReturnContext) -> Unit
) {
    // Holds the context last seen non-null until its close has been reported.
    var lastContext by remember { mutableStateOf<PlayerReturnContext?>(null) }
    val currentOnClosed by rememberUpdatedState(onClosed)

    LaunchedEffect(origin?.owner) {
        val activeContext = origin
        if (activeContext != null) {
            // Remember the active context so its closing can be reported later.
            lastContext = activeContext
            return@LaunchedEffect
        }

        val acknowledged = lastContext
        // Null after null means nothing was open, so nothing is reported.
        if (acknowledged == null) {
            lastContext = activeContext
            return@LaunchedEffect
        }

        // The context went away: wait two frames, then report the previous one.
        withFrameNanos {}
        withFrameNanos {}
        // rememberUpdatedState makes this call the latest callback, although the effect restarts
        // only when the owner changes.
        currentOnClosed(acknowledged)
        lastContext = activeContext
    }
}
