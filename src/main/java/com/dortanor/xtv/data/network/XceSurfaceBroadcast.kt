/*
 * Wraps one channel; a missing channel field decodes to a no-argument XceSurfaceChannel instead of
 * failing.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class XceSurfaceBroadcast(
    val channel: XceSurfaceChannel = XceSurfaceChannel(),
)
