/*
 * Holds five optional image slots for an event; each defaults to null, so absent fields decode
 * without error.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class XceSurfaceAssets(
    val eventPhoto: XceSurfaceAsset? = null,
    val abstractArtwork: XceSurfaceAsset? = null,
    val competitionLogo: XceSurfaceAsset? = null,
    val homeTeamBadge: XceSurfaceAsset? = null,
    val awayTeamBadge: XceSurfaceAsset? = null,
)
