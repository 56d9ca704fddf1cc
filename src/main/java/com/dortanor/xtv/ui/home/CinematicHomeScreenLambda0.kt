/*
 * Captures every argument of one shelf so that calling it with a Composer and a changed mask
 * renders CinematicHomeShelf again with exactly those values. The title, items, card size,
 * callbacks and paging are reused on every call; only the composer and flags come from the caller.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class CinematicHomeScreenLambda0(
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
   * The lowest bit of the changed mask is set before updateChangedFlags, which marks the call as
   * forced so the shelf recomposes instead of being skipped for unchanged arguments.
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
