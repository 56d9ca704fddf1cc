/*
 * Suspend block that loads the profile list into shared state, meant to run in a coroutine. The
 * loading flag and error message are reset before the repository call. Afterwards exactly one of
 * three things happens: the list is stored, the default profile is selected, or an error message
 * is set.
 */
package com.dortanor.xtv.ui.profiles

import androidx.compose.runtime.MutableState
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.DEFAULT_PROFILE
import com.dortanor.xtv.data.profiles.ProfileError
import com.dortanor.xtv.data.profiles.ProfileException
import com.dortanor.xtv.data.profiles.ProfilesRepository
import kotlinx.coroutines.CoroutineScope

internal class LoadProfilesLambda(
    private val repository: ProfilesRepository,
    private val onProfileSelected: (ProfileDto) -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val profiles: MutableState<List<ProfileDto>>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not read, because all results go through the captured state and
     * callback.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Clearing the error here means a retry never shows a message left over from an earlier
        // failure.
        isLoading.value = true; errorMessage.value = null
        try {
            // An empty profile list is bootstrapped on the server first.
            profiles.value = repository.list().ifEmpty { repository.bootstrap() }
            // The loading flag is cleared separately on success and on failure because only
            // ProfileException is caught; any other exception propagates and leaves the flag true.
            isLoading.value = false
        } catch (e: ProfileException) {
            isLoading.value = false
            // NOT_ENABLED is not treated as an error. The screen goes on as if the default profile
            // had been chosen.
            if (e.error == ProfileError.NOT_ENABLED) {
                // The default profile is stored as active before the callback runs, so code
                // reacting to the selection already sees it.
                repository.setActiveProfileDirectly(DEFAULT_PROFILE)
                onProfileSelected(DEFAULT_PROFILE)
            } else errorMessage.value = "No se pudieron cargar los perfiles."
        }
    }
}
