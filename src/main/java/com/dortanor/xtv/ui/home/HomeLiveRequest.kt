/*
 * Serializable request pairing a channel id and HomeLiveIntent with its source lane, item and
 * optional CTA, surface defaulting to HOME.
 */
package com.dortanor.xtv.ui.home

import kotlinx.serialization.Serializable

@Serializable
data class HomeLiveRequest(
    val channelId: String,
    val actionIntent: HomeLiveIntent,
    val sourceSurface: String = "HOME",
    val sourceLaneId: String,
    val sourceItemKey: String,
    val sourceCtaId: String? = null,
    val requestId: String,
)
