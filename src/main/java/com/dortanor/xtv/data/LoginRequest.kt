/*
 * Serializable payload carrying user credentials plus device, installation and platform details,
 * every field a required non-null string.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val deviceId: String,
    val installationId: String,
    val platform: String,
    val appVersion: String,
    val osVersion: String,
    val model: String
)
