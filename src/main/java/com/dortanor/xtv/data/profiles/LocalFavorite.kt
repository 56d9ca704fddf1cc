package com.dortanor.xtv.data.profiles

/** Lectura de un elemento de la caché local de perfiles. */
data class LocalFavorite(
    val kind: String,
    val id: String,
    val title: String,
    val poster: String,
    val addedAt: Long,
)
