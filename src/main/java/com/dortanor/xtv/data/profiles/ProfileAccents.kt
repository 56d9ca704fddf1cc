/*
 * Maps a fixed list of six accent keys to labels and Compose colours. colorOf walks the list in
 * order and returns the colour of the first key that matches.
 */
package com.dortanor.xtv.data.profiles

import androidx.compose.ui.graphics.Color

/**
 * Catálogo fijo de colores de acento que un perfil puede elegir. [colorOf] resuelve
 * el color de una clave, o null cuando no hay acento con esa clave.
 */
object ProfileAccents {
    /**
     * Pairs a lookup key with a display label and its colour.
     */
    data class Accent(val key: String, val label: String, val color: Color)

    /**
     * List order is kept as written. If two entries shared a key, colorOf would return only the
     * earlier one, and a null or unknown key matches nothing and gives null.
     */
    val catalog: List<Accent> = listOf(
        Accent("violet", "Violeta", Color(0xFF8B5CF6)),
        Accent("blue", "Azul", Color(0xFF3B82F6)),
        Accent("cyan", "Cian", Color(0xFF06B6D4)),
        Accent("green", "Verde", Color(0xFF22C55E)),
        Accent("amber", "Ámbar", Color(0xFFF59E0B)),
        Accent("rose", "Rosa", Color(0xFFF43F5E)),
    )

    /** El color del acento [key], o null si no hay acento elegido / no existe. */
    fun colorOf(key: String?): Color? = catalog.firstOrNull { it.key == key }?.color
}
