package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/** Estado de bloqueo parental por elemento y perfil. */
@Serializable
data class ParentalLockDto(
    val id: String,
    val profileId: String,
    val catalog: String,
    val targetType: String,
    val targetId: String,
    val mode: String
)
