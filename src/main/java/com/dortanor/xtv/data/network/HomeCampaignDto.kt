/*
 * Holds one campaign record as decoded by kotlinx.serialization, with times kept as unparsed
 * strings.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds even when input omits any field.
 */
@Serializable
data class HomeCampaignDto(
    val id: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val ctaLabel: String? = null,
    val ctaDeepLink: String? = null,
    val priority: Int = 0,
    val startsAt: String? = null,
    val endsAt: String? = null,
)
