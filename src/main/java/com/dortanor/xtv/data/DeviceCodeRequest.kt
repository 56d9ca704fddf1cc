/*
 * Serializable payload with a required action and optional device details that default to null.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCodeRequest(
    val action: String,
    val deviceCode: String? = null,
    val platform: String? = null,
    val appVersion: String? = null,
    val osVersion: String? = null,
    val model: String? = null
)
