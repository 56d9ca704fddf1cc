/*
 * Renders CinematicHomeShelf from a fixed snapshot of one shelf's title, optional subtitle, item
 * list, card size, rank flag, callbacks and page position. Each invocation passes the stored
 * values as they were captured, so the shelf always shows the list and page index that existed
 * when this object was built.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class CinematicHomeScreenLambda19(
    private val `$title`: String,
    private val `$subtitle`: String?,
    private val `$items`: List<HomeItem>,
    private val `$cardWidth`: Float,
    private val `$cardHeight`: Float,
    private val `$showRanks`: Boolean,
    private val `$onSelect`: (HomeItem) -> Unit,
    private val `$onFocusItem`: (HomeItem) -> Unit,
    private val `$tile`: (HomeItem, Int) -> Unit,
    private val `$contextMenu`: (HomeItem, Int, Int) -> Unit,
    private val `$onBack`: (HomeItem) -> Unit,
    private val `$onHideRow`: () -> Unit,
    private val `$pageCount`: Int,
    private val `$pageIndex`: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * p1 with its lowest bit set goes through updateChangedFlags, so every call recomposes the shelf
   * instead of letting it skip.
   */
  public override operator fun invoke(p0: Composer?, p1: Int): Unit = CinematicHomeShelf(
      title = `$title`, 
      subtitle = `$subtitle`, 
      items = `$items`, 
      cardWidth = `$cardWidth`, 
      cardHeight = `$cardHeight`, 
      showRanks = `$showRanks`, 
      onSelect = `$onSelect`, 
      onFocusItem = `$onFocusItem`, 
      tile = `$tile`, 
      contextMenu = `$contextMenu`, 
      onBack = `$onBack`, 
      onHideRow = `$onHideRow`, 
      pageCount = `$pageCount`, 
      pageIndex = `$pageIndex`, 
      composer = p0, 
      changed = updateChangedFlags(p1 or 1),
    )
}
