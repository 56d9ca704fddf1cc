/*
 * Serializable handoff target where only id is required; other fields have defaults.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class HandoffTargetDto(
    val id: String,
    val name: String = "",
    val kind: String? = null,
    val online: Boolean = false,
)
