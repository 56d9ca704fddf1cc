/*
 * Click handler for a profile card. It either opens the PIN dialog at once or launches
 * ActivateProfileLambda on the given scope with the same state, so activation errors land in the
 * same dialog and message holders.
 */
package com.dortanor.xtv.ui.profiles

import androidx.compose.runtime.MutableState
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.ProfilesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileTapAction(
    private val profile: ProfileDto,
    private val pinMatters: () -> Boolean,
    private val scope: CoroutineScope,
    private val pinErrorMessage: MutableState<String?>,
    private val pinDialogProfile: MutableState<ProfileDto?>,
    private val repository: ProfilesRepository,
    private val selected: (ProfileDto) -> Unit,
    private val onProfileSelected: (ProfileDto) -> Unit,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    /**
     * pinMatters is only evaluated when the profile has requiresPin set, because &&
     * short-circuits.
     */
    override fun invoke() {
        // PIN-protected profiles open the PIN dialog instead of activating directly.
        if (profile.requiresPin && pinMatters()) { pinErrorMessage.value = null; pinDialogProfile.value = profile }
        else scope.launch(
            block = ActivateProfileLambda(repository, profile, selected, onProfileSelected, pinErrorMessage, pinDialogProfile, errorMessage)
        )
    }
}
