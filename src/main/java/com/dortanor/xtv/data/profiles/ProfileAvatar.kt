package com.dortanor.xtv.data.profiles

/**
 * Avatar elegible para un perfil. [glyph] es la cara dibujada; [colorArgb] el
 * color de fondo; [label] una etiqueta legible del avatar.
 */
data class ProfileAvatar(
    val key: String,
    val glyph: String,
    val colorArgb: Long,
    val label: String
)
