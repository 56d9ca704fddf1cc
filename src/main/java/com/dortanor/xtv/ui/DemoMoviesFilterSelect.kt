/*
 * A click action that sets the shared selected filter to this object's filter string.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.MutableState

private class DemoMoviesFilterSelect(
    private val filter: String,
    private val selectedFilter: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedFilter.value = filter
    }
}
