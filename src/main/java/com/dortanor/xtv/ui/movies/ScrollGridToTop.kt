/*
 * Jumps the grid back to its first item unless a player return context is being restored.
 */
package com.dortanor.xtv.ui.movies

import androidx.compose.foundation.lazy.grid.LazyGridState
import com.dortanor.xtv.ui.player.PlayerReturnContext

internal suspend fun scrollGridToTop(restoredOrigin: PlayerReturnContext?, gridState: LazyGridState) {
    if (restoredOrigin == null) {
        gridState.scrollToItem(0)
    }
}
