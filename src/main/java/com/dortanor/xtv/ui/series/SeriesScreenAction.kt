/*
 * Wraps a call to seriesScreenAction in an object that can be passed as a plain () -> Unit
 * callback, keeping the six arguments it needs.
 */
package com.dortanor.xtv.ui.series

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dortanor.xtv.data.Title

internal class SeriesScreenAction(
  private val action: () -> Unit,
  private val state: MutableState<DualPlayerContext?>,
  private val textFieldState: TextFieldState,
  private val model: SeriesViewModel,
  private val secondState: MutableState<Title?>,
  private val intState: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    // Forwards the stored references in constructor order on every call; nothing is computed here.
    seriesScreenAction(
      action,
      state,
      textFieldState,
      model,
      secondState,
      intState
    )
  }
}
