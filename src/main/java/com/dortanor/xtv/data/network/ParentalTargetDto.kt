/*
 * Serializable target reference of four strings; when providerAccountId is omitted, it decodes as
 * null.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ParentalTargetDto(
    val catalog: String,
    val targetType: String,
    val targetId: String,
    val providerAccountId: String? = null,
)
