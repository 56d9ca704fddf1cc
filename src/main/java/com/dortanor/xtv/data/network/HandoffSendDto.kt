/*
 * Serializable record of a handoff send's target, delivery, online state and expiry.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any key is absent.
 */
@Serializable
data class HandoffSendDto(
    val id: String? = null,
    val targetDeviceId: String = "",
    val delivered: Boolean = false,
    val online: Boolean = false,
    val expiresAt: Long = 0L
)
