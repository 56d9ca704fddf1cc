package com.dortanor.xtv.performance

import kotlinx.serialization.Serializable

/**
 * Información sobre la capacidad de hardware de un códec para decodificar video.
 */
@Serializable
data class CodecCapability(
    val codec: String,
    val maxWidth: Int, // Ancho máximo soportado
    val maxHeight: Int, // Alto máximo soportado
    val maxBitrate: Long, // Bitrate máximo
    val isHardwareAccelerated: Boolean, // Si tiene aceleración por hardware
    val supports4k: Boolean = false,
    val supports1080p: Boolean = false,
    val supports720p: Boolean = false
)
