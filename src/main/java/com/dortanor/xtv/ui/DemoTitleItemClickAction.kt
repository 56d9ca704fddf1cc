/*
 * Click handler that makes this title the selected one by writing it into shared state.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.MutableState
import com.dortanor.xtv.data.Title

internal class DemoTitleItemClickAction(
    private val title: Title,
    private val selectedTitle: MutableState<Title>,
) : () -> Unit {
    override fun invoke() {
        selectedTitle.value = title
    }
}
