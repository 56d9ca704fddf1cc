/*
 * Immutable record pairing a home item with its key, on-screen bounds and release-pending flag.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.ui.geometry.Rect

internal data class ContextTarget(
  val item: HomeItem,
  val key: String,
  val bounds: Rect,
  val releasePending: Boolean,
)
