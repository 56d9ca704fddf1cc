/*
 * Chooses the artwork format for a home item from its kind string and whether it is being resumed.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.ui.theme.XtvArtworkFormat

/** Logo for live; landscape for episodes and resumed items; poster otherwise. */
internal fun homeArtworkFormat(kind: String, resuming: Boolean): XtvArtworkFormat =
  when {
    kind == "live" -> XtvArtworkFormat.Logo
    // Live is tested first, so a resuming live item still gets Logo; "movie" with resuming true
    // falls through to Landscape.
    !resuming && kind != "episode" -> XtvArtworkFormat.Poster
    else -> XtvArtworkFormat.Landscape
  }
