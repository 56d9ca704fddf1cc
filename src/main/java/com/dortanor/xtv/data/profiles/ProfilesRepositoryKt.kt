@file:JvmName("ProfilesRepositoryKt")

package com.dortanor.xtv.data.profiles

import com.dortanor.xtv.data.network.ProfileDto

/** Perfil predeterminado. */
val DEFAULT_PROFILE = ProfileDto(
    id = "default",
    name = "Principal",
    avatarKey = null,
    pinRequired = false,
    isKids = false,
    hideRestricted = true,
    entryPinRequired = false,
)
