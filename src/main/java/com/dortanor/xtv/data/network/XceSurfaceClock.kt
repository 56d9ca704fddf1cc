/*
 * Serializable timing record that keeps start, expiry and phase as unparsed strings, empty when
 * absent.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class XceSurfaceClock(
    val startsAtUtc: String = "",
    val expiresAtUtc: String = "",
    val phase: String = ""
)
