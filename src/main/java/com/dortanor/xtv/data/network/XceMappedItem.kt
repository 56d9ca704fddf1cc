/*
 * Describes one sports event with its timing, status, clock, channel, source options and artwork
 * as one serializable value.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys, and kickoffUtc, heroAsset and
 * displayAssets then stay null.
 */
@Serializable
data class XceMappedItem(
    val eventId: String = "",
    val title: String = "",
    val sport: String = "",
    val competition: String = "",
    val kickoffUtc: String? = null,
    val status: String = "",
    val clock: XceSurfaceClock = XceSurfaceClock(),
    val channel: XceSurfaceChannel = XceSurfaceChannel(),
    val sourceOptions: List<XceSurfaceOption> = emptyList(),
    val heroAsset: XceSurfaceAsset? = null,
    val displayAssets: XceSurfaceAssets? = null,
)
