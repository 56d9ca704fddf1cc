/*
 * Function object that a lazy list can call to build the profile selection rows, without capturing
 * a Kotlin lambda. The constructor captures the screen's callbacks, coroutine scope, repository
 * and shared MutableState holders. Each call hands all of them to buildProfileList, so writes made
 * there reach the same state the rest of the screen reads.
 */
package com.dortanor.xtv.ui.profiles

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.ProfilesRepository
import kotlinx.coroutines.CoroutineScope

class ProfileSelectionLazyListLambda(
    private val text: String,
    private val isLoading: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val repository: ProfilesRepository,
    private val onProfileSelected: (ProfileDto) -> Unit,
    private val onProfileAction: (ProfileDto) -> Unit,
    private val profiles: MutableState<List<ProfileDto>>,
    private val errorMessage: MutableState<String?>,
    private val pinErrorMessage: MutableState<String?>,
    private val pinDialogProfile: MutableState<ProfileDto?>,
    private val createOpen: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    /**
     * Runs every time the lazy list rebuilds its content, so every build works from the same
     * captured objects.
     */
    override fun invoke(listScope: LazyListScope) {
        // The receiving LazyListScope goes last, after the captured values, in the order
        // buildProfileList declares them.
        buildProfileList(text,isLoading,focusRequester,onBack,scope,repository,onProfileSelected,onProfileAction,profiles,errorMessage,pinErrorMessage,pinDialogProfile,createOpen,listScope)
    }
}
