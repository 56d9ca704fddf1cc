/*
 * Creates a profile from the form's name and kind using a grant from the PIN step, then reloads
 * the profile list and closes the form. The same function serves both paths of the form: a
 * non-null pendingCreate decides whether a failure shows as a PIN error or as a general create
 * error. createBusy is reset in finally on every exit.
 */
package com.dortanor.xtv.ui.profiles

import androidx.compose.runtime.MutableState
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.ProfileAvatars
import com.dortanor.xtv.data.profiles.ProfileError
import com.dortanor.xtv.data.profiles.ProfileException
import com.dortanor.xtv.data.profiles.ProfilesRepository

internal suspend fun createProfileFromForm(
    repository: ProfilesRepository,
    name: String,
    kind: NewProfileKind,
    grant: String,
    createBusy: MutableState<Boolean>,
    createError: MutableState<String?>,
    createPinError: MutableState<String?>,
    profiles: MutableState<List<ProfileDto>>,
    createOpen: MutableState<Boolean>,
    pendingCreate: MutableState<Pair<String, NewProfileKind>?>,
) {
    createBusy.value = true
    createError.value = null
    createPinError.value = null
    try {
        // The suggested avatar is based on the avatar keys already used in the current list.
        val suggested = ProfileAvatars.suggest(profiles.value.mapNotNull { it.avatarKey })
        repository.createProfile(name, kind.role, suggested, kind.maxMaturityAge, grant)
        // An empty reload keeps the old list, so an empty response does not clear the shown
        // profiles.
        profiles.value = repository.list().ifEmpty { profiles.value }
        createOpen.value = false
        pendingCreate.value = null
    } catch (e: ProfileException) {
        val message = when (e.error) {
            ProfileError.PIN_INCORRECT -> "PIN incorrecto. Intenta de nuevo."
            ProfileError.PIN_REQUIRED -> "Se requiere el PIN del Titular."
            ProfileError.LOCKED -> "Demasiados intentos. Vuelve a intentar más tarde."
            ProfileError.SESSION_EXPIRED -> "Tu sesión expiró. Vuelve a vincular esta TV."
            ProfileError.NETWORK -> "Sin conexión. Intenta de nuevo."
            else -> "No se pudo crear el perfil. Puede que ya tengas cuatro."
        }
        if (pendingCreate.value != null) createPinError.value = message else createError.value = message
    } finally {
        createBusy.value = false
    }
}
