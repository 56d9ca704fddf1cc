/*
 * Serializable page of string metadata plus a list of XceMappedItem entries.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty values.
 */
@Serializable
data class XceMappedPage(
    val schemaVersion: String = "",
    val surface: String = "",
    val generation: String = "",
    val serverTimeUtc: String = "",
    val items: List<XceMappedItem> = emptyList()
)
