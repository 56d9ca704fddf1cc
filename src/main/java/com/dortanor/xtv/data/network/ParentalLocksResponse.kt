/*
 * Serializable wrapper for a list of parental locks; items decode as empty when the field is
 * absent.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ParentalLocksResponse(
    val items: List<ParentalLockDto> = emptyList()
)
