/*
 * Serializable image URL and artwork kind, both empty strings when omitted from input.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class Sports72HeroDto(
    val imageUrl: String = "",
    val artworkKind: String = "",
)
