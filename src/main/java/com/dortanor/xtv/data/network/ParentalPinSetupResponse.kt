/*
 * Serializable PIN-setup result; when the field is absent, pinConfigured decodes as false.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ParentalPinSetupResponse(
    val pinConfigured: Boolean = false,
)
