/*
 * Verifies a profile's PIN and, on success, makes that profile active, clears the PIN dialog's
 * profile and reports the profile through selected. The three state holders are the dialog's busy
 * flag, its error text and the profile it is open for. A NOT_ENABLED error shows no message.
 * Instead it falls back to DEFAULT_PROFILE and reports that through onProfileSelected.
 */
package com.dortanor.xtv.ui.profiles

import androidx.compose.runtime.MutableState
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.DEFAULT_PROFILE
import com.dortanor.xtv.data.profiles.ProfileError
import com.dortanor.xtv.data.profiles.ProfileException
import com.dortanor.xtv.data.profiles.ProfilesRepository

internal suspend fun activateProfileWithPin(
    repository: ProfilesRepository,
    profile: ProfileDto,
    pin: String,
    selected: (ProfileDto) -> Unit,
    onProfileSelected: (ProfileDto) -> Unit,
    isPinVerifying: MutableState<Boolean>,
    pinErrorMessage: MutableState<String?>,
    pinDialogProfile: MutableState<ProfileDto?>,
) {
    isPinVerifying.value = true
    pinErrorMessage.value = null
    try {
        repository.activateWithPin(profile.id, pin)
        isPinVerifying.value = false
        pinDialogProfile.value = null
        // The profile is stored as active only after activateWithPin returns without throwing.
        repository.setActiveProfileDirectly(profile)
        selected(profile)
    } catch (e: ProfileException) {
        isPinVerifying.value = false
        when (e.error) {
            ProfileError.PIN_INCORRECT -> pinErrorMessage.value = "PIN incorrecto. Intenta de nuevo."
            ProfileError.LOCKED -> pinErrorMessage.value = "Demasiados intentos. Perfil bloqueado."
            ProfileError.NOT_ENABLED -> {
                pinDialogProfile.value = null
                repository.setActiveProfileDirectly(DEFAULT_PROFILE)
                onProfileSelected(DEFAULT_PROFILE)
                pinErrorMessage.value = null
            }
            else -> pinErrorMessage.value = "No se pudo verificar el PIN."
        }
    }
}
