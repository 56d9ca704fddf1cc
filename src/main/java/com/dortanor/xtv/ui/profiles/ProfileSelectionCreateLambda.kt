/*
 * Function object for the new-profile form's submit callback. It captures the scope, repository
 * and the create, loading, list and error state, and forwards every submission to onCreateProfile
 * together with the three submitted values.
 */
package com.dortanor.xtv.ui.profiles

import androidx.compose.runtime.MutableState
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.ProfilesRepository
import kotlinx.coroutines.CoroutineScope

class ProfileSelectionCreateLambda(
    private val scope: CoroutineScope,
    private val repository: ProfilesRepository,
    private val createError: MutableState<String?>,
    private val createOpen: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val profiles: MutableState<List<ProfileDto>>,
    private val errorMessage: MutableState<String?>,
    private val pinErrorMessage: MutableState<String?>
) : (String, NewProfileKind, String) -> Unit {
    /**
     * The name, kind and grant arguments are passed on in that same order after the captured
     * state.
     */
    override fun invoke(name: String, kind: NewProfileKind, grant: String) {
        onCreateProfile(scope,repository,createError,createOpen,isLoading,profiles,errorMessage,pinErrorMessage,name,kind,grant)
    }
}
