/*
 * Renders one row of a lazy profile list as a ProfileCard and wires up its focus and click
 * behaviour. It is invoked once per index and looks up that profile. It gives the shared initial
 * FocusRequester only to the row at focusIndex and decides whether the card shows a PIN
 * requirement. Its click handler is a ProfileTapAction, which writes to the pin error,
 * pin dialog and error MutableStates, which every row shares.
 */
package com.dortanor.xtv.ui.profiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.ProfilesRepository

import kotlinx.coroutines.CoroutineScope

internal class ProfileCardItem(
    private val items: List<ProfileDto>,
    private val focusIndex: Int,
    private val initialFocus: FocusRequester,
    private val pinMatters: () -> Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: ProfilesRepository,
    private val selected: (ProfileDto) -> Unit,
    private val onProfileSelected: (ProfileDto) -> Unit,
    private val pinErrorMessage: MutableState<String?>,
    private val pinDialogProfile: MutableState<ProfileDto?>,
    private val errorMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val p = items[i]
        // Only one row gets the requester: with focusIndex 2, the third card takes initial focus;
        // if focusIndex is out of range, no card does.
        val mod =
            if (i == focusIndex) {
                Modifier.focusRequester(initialFocus)
            } else {
                Modifier
            }
        // A PIN is shown as needed only when the profile requires one and pinMatters returns true
        // at composition time.
        val needPin = p.requiresPin && pinMatters()
        // The click action is kept across recompositions while its inputs stay the same.
        val onClick =
            remember(p, pinMatters, scope, repository, selected, onProfileSelected) {
                ProfileTapAction(
                    profile = p,
                    pinMatters = pinMatters,
                    scope = scope,
                    repository = repository,
                    selected = selected,
                    onProfileSelected = onProfileSelected,
                    pinErrorMessage = pinErrorMessage,
                    pinDialogProfile = pinDialogProfile,
                    errorMessage = errorMessage,
                )
            }
        ProfileCard(p, mod, needPin, onClick)
    }
}
