/*
 * Scrolls the grid to its first item only when no player return context was restored.
 */
package com.dortanor.xtv.ui.series

import androidx.compose.foundation.lazy.grid.LazyGridState
import com.dortanor.xtv.ui.player.PlayerReturnContext

internal suspend fun scrollToTopIfNotRestored(
  restoredOrigin: PlayerReturnContext?,
  gridState: LazyGridState,
) {
  if (restoredOrigin == null) gridState.scrollToItem(0)
}
