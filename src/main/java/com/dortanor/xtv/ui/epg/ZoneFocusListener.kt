/*
 * Builds a focus callback that sets the zone to categories when the element gains focus, and
 * leaves the zone unchanged when focus is lost.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

@Composable
internal fun ZoneFocusListener(zone: MutableState<String>): (FocusState) -> Unit {
    return@ZoneFocusListener { state: FocusState -> if (state.isFocused) zone.value = "categories" }
}
