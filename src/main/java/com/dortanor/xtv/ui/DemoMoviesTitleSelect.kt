/*
 * A click action that stores this title as the selected title, replacing any earlier selection.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.MutableState
import com.dortanor.xtv.data.Title

internal class DemoMoviesTitleSelect(
    private val title: Title,
    private val selectedTitle: MutableState<Title?>,
) : () -> Unit {
    override fun invoke() {
        selectedTitle.value = title
    }
}
