/*
 * Holds one event decoded by kotlinx.serialization, with flat event fields plus optional nested
 * team, asset, broadcast and playback objects.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, and absent nested
 * objects stay null.
 */
@Serializable
data class XceArenaItem(
    val eventId: String = "",
    val title: String = "",
    val sport: String = "",
    val competition: String = "",
    val kickoffUtc: String? = null,
    val status: String = "",
    val tier: String = "G4",
    val region: String = "WORLD",
    val country: String? = null,
    val teams: XceSurfaceTeams? = null,
    val identityAssets: XceSurfaceAssets? = null,
    val broadcast: XceSurfaceBroadcast? = null,
    val playback: XceSurfacePlayback? = null
)
