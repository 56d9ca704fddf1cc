/*
 * An open episode context menu: the episode it belongs to, the recorded bounds of the card it was
 * opened from (null when the card has not been laid out) and whether a remote key opened it.
 */
package com.dortanor.xtv.ui.player

internal data class EpisodeContextMenuState(
    val episodeId: String,
    val episodeNumber: Int,
    val anchor: CrossAxisBounds?,
    val openedByKey: Boolean,
)

/** Bounds recorded for the episode's card, or null when it has none yet. */
internal fun boundsFor(episodeId: String, bounds: Map<String, CrossAxisBounds>): CrossAxisBounds? = bounds[episodeId]
