package com.dortanor.xtv.ui.profiles

import androidx.compose.runtime.MutableState
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.DEFAULT_PROFILE
import com.dortanor.xtv.data.profiles.ProfileError
import com.dortanor.xtv.data.profiles.ProfileException
import com.dortanor.xtv.data.profiles.ProfilesRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that activates one profile, launched from ProfileTapAction. It sits on the same
 * pin-dialog and error state as the screen, so every error outcome shows up in the UI.
 */
internal class ActivateProfileLambda(
    private val repository: ProfilesRepository,
    private val profile: ProfileDto,
    private val selected: (ProfileDto) -> Unit,
    private val onProfileSelected: (ProfileDto) -> Unit,
    private val pinErrorMessage: MutableState<String?>,
    private val pinDialogProfile: MutableState<ProfileDto?>,
    private val errorMessage: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The activation result is reported through two callbacks: selected for the chosen profile and
     * onProfileSelected for the default fallback.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // If this call throws, the local active profile is left unchanged, because the next
            // line never runs.
            repository.activate(profile.id)
            // The profile is stored as active before selected is called, so listeners see the new
            // profile.
            repository.setActiveProfileDirectly(profile); selected(profile)
        } catch (e: ProfileException) {
            when (e.error) {
                // The repository can demand a PIN even when the tap skipped the dialog. The old
                // PIN error is cleared so the dialog opens empty.
                ProfileError.PIN_REQUIRED ->{ pinErrorMessage.value = null; pinDialogProfile.value = profile }
                // Same fallback as LoadProfilesLambda: the default profile becomes active and is
                // selected.
                ProfileError.NOT_ENABLED -> {
                    repository.setActiveProfileDirectly(DEFAULT_PROFILE)
                    onProfileSelected(DEFAULT_PROFILE)
                }
                else -> errorMessage.value = "Error al activar el perfil."
            }
        }
    }
}
