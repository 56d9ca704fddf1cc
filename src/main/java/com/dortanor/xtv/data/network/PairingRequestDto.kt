/*
 * Holds the fields a device sends to request pairing, serializable with kotlinx.serialization.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, except os, which defaults to "Android".
 */
@Serializable
data class PairingRequestDto(
    val installationId: String,
    val deviceClass: String,
    val publicKeyPem: String,
    val manufacturer: String? = null,
    val model: String? = null,
    val os: String? = "Android",
    val osVersion: String? = null,
    val appVersion: String,
    val buildNumber: String? = null
)
