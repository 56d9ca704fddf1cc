/*
 * Wraps runMoviesAction and its six arguments in an object of type () -> Unit, so the call can be
 * passed wherever a no-argument callback is expected.
 */
package com.dortanor.xtv.ui.movies

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.dortanor.xtv.data.Title

internal class MoviesScreenAction(
    private val function: () -> Unit,
    private val state: MutableState<Rect>,
    private val textState: TextFieldState,
    private val model: MoviesViewModel,
    private val resultState: MutableState<Title?>,
    private val intState: MutableIntState,
) : () -> Unit {
    /**
     * Each call forwards the captured arguments unchanged, so runMoviesAction does all the work.
     */
    override fun invoke() = runMoviesAction(function, state, textState, model, resultState, intState)
}
