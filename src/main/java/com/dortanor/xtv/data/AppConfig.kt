/*
 * Describes app-wide settings, portals and messages as one data class that kotlinx.serialization
 * can encode and decode.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks a field still decodes and takes that default.
 */
@Serializable
data class AppConfig(
    val configVersion: Long = 0,
    val maintenance: Boolean = false,
    val maintenanceMessage: String? = null,
    val featuredId: String? = null,
    val player: PlayerConfig = PlayerConfig(),
    val playerConfig: PlayerConfig = PlayerConfig(),
    val portals: List<Portal> = emptyList(),
    val messages: List<Message> = emptyList(),
)
