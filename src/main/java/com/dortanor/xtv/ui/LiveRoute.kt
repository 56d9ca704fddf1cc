/*
 * Carries serializable parameters for opening live content; every property has a default, so
 * LiveRoute() needs no arguments.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.home.HomeLiveIntent
import kotlinx.serialization.Serializable

/**
 * Only actionIntent, requestId and eventSources are non-nullable.
 */
@Serializable
data class LiveRoute(
    val channelId: String? = null,
    val actionIntent: HomeLiveIntent = HomeLiveIntent.OPEN_LIVE,
    val sourceSurface: String? = null,
    val sourceLaneId: String? = null,
    val sourceItemKey: String? = null,
    val sourceCtaId: String? = null,
    val requestId: String = "",
    val eventId: String? = null,
    val eventSources: Boolean = false,
)
