/*
 * Holds the full set of arguments for one media tile and renders HomeMediaTile with them whenever
 * it is invoked with a Composer and changed mask. The bounds, focus and selection flags, the
 * click, long-click, play, info, more, focus, blur and hover callbacks, and the image and metadata
 * weights are passed through unchanged; only the composer and flags come from the caller.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.geometry.Rect

class CinematicHomeScreenLambda17(
    private val `$item`: HomeItem,
    private val `$bounds`: Rect?,
    private val `$focused`: Boolean,
    private val `$selected`: Boolean,
    private val `$controlsEnabled`: Boolean,
    private val `$onClick`: () -> Unit,
    private val `$onLongClick`: () -> Unit,
    private val `$onPlay`: () -> Unit,
    private val `$onInfo`: () -> Unit,
    private val `$onMore`: () -> Unit,
    private val `$onFocus`: () -> Unit,
    private val `$onBlur`: () -> Unit,
    private val `$onHover`: () -> Unit,
    private val `$onHoverExit`: () -> Unit,
    private val `$imageWeight`: Int,
    private val `$metaWeight`: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * The changed mask gets its lowest bit set before updateChangedFlags, so the tile is forced to
   * recompose instead of skipping.
   */
  public override operator fun invoke(composer: Composer?, changed: Int): Unit {
    HomeMediaTile(
        item = `$item`, 
        bounds = `$bounds`, 
        focused = `$focused`, 
        selected = `$selected`, 
        controlsEnabled = `$controlsEnabled`, 
        onClick = `$onClick`, 
        onLongClick = `$onLongClick`, 
        onPlay = `$onPlay`, 
        onInfo = `$onInfo`, 
        onMore = `$onMore`, 
        onFocus = `$onFocus`, 
        onBlur = `$onBlur`, 
        onHover = `$onHover`, 
        onHoverExit = `$onHoverExit`, 
        imageWeight = `$imageWeight`, 
        metaWeight = `$metaWeight`, 
        composer = composer,
        changed = updateChangedFlags(changed or 1),
    )
  }
}
