/*
 * Checks the owner PIN through the repository and, if it unlocks management, passes the returned
 * value to the create callback along with the name and kind. The two state holders drive a busy
 * flag and an inline PIN error message that the caller reads.
 */
package com.dortanor.xtv.ui.profiles

import androidx.compose.runtime.MutableState
import com.dortanor.xtv.data.profiles.ProfileError
import com.dortanor.xtv.data.profiles.ProfileException
import com.dortanor.xtv.data.profiles.ProfilesRepository

internal suspend fun verifyPinAndCreateProfile(
    repository: ProfilesRepository,
    pin: String,
    createProfileAction: (String, NewProfileKind, String) -> Unit,
    name: String,
    kind: NewProfileKind,
    createBusy: MutableState<Boolean>,
    createPinError: MutableState<String?>,
) {
    createBusy.value = true
    // Clearing the previous error first means a retry does not keep showing an old message while
    // the check runs.
    createPinError.value = null
    try {
        val managed = repository.unlockManage(pin)
        createBusy.value = false
        createProfileAction(name, kind, managed)
    } catch (e: ProfileException) {
        createBusy.value = false
        createPinError.value = when (e.error) {
            ProfileError.PIN_INCORRECT -> "PIN incorrecto. Intenta de nuevo."
            ProfileError.LOCKED -> "Demasiados intentos. Vuelve a intentar más tarde."
            else -> "No se pudo verificar el PIN."
        }
    }
}
