/*
 * Serializable stream entry whose missing fields decode as empty strings and unavailable.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class Sports72LinkSourceDto(
    val streamId: String = "",
    val name: String = "",
    val available: Boolean = false,
)
