package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/** Solicitud de bloqueo parental de un elemento para varios perfiles. */
@Serializable
data class ParentalLockRequest(
    val catalog: String,
    val targetType: String,
    val targetId: String,
    val profileIds: List<String>,
    val mode: String = "PIN_REQUIRED",
    val providerAccountId: String? = null
)
