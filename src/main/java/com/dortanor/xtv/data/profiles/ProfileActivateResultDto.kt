package com.dortanor.xtv.data.profiles

/** Resultado de activar un perfil: el id del perfil activo. */
data class ProfileActivateResultDto(
    val profileId: String,
)
