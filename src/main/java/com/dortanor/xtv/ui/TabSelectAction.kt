/*
 * Click handler that writes its tab into the shared selected-tab state, switching the selection.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.MutableState

private class TabSelectAction(
    private val tab: String,
    private val selectedTabState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedTabState.value = tab
    }
}
