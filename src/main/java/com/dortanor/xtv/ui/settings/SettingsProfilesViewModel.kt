/*
 * Passes the repository's active profile flow through to the settings screen unchanged, and
 * changeProfile clears that profile in the repository and asks, through ProfileSwitchBus, for the
 * profile selection screen.
 */
package com.dortanor.xtv.ui.settings

import androidx.lifecycle.ViewModel
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.ProfileSwitchBus
import com.dortanor.xtv.data.profiles.ProfilesRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class SettingsProfilesViewModel @Inject constructor(
    private val repository: ProfilesRepository,
) : ViewModel() {
    val activeProfile: StateFlow<ProfileDto?> = repository.activeProfile

    fun changeProfile() {
        repository.clearActiveProfile()
        ProfileSwitchBus.request()
    }
}
