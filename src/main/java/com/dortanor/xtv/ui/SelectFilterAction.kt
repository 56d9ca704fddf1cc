/*
 * Invoking it writes this filter into the shared state, so composables reading that state
 * recompose.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.MutableState

private class SelectFilterAction(private val selectedFilter: MutableState<String>, private val filter: String) : (() -> Unit) {
	override fun invoke() {
		selectedFilter.value = filter
	}
}
