/*
 * Serializable payload of six required strings describing a device, its installation, platform,
 * versions and model.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistration(
    val deviceId: String,
    val installationId: String,
    val platform: String,
    val appVersion: String,
    val osVersion: String,
    val model: String
)
