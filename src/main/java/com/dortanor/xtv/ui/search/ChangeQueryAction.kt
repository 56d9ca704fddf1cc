/*
 * Applies a chosen term as the new query. changeQuery gets the text field state, the view model
 * and the term, and only afterwards is the results-focus flag set to true.
 */
package com.dortanor.xtv.ui.search

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableState

internal class ChangeQueryAction(
    private val term: String,
    private val inputState: TextFieldState,
    private val viewModel: SearchViewModel,
    private val focusResultsState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        changeQuery(
            state = inputState,
            searchModel = viewModel,
            value = term
        )
        focusResultsState.value = true
    }
}
