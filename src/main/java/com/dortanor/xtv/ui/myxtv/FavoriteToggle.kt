/*
 * Wraps changeFavorite in a callback that takes only a title, capturing section, both lists, view
 * model and transfer state, so a card passes just its title.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortanor.xtv.data.Title

@Composable
private fun favoriteToggle(
    section: String,
    entries: List<Title>,
    channels: List<Title>,
    viewModel: MyXtvViewModel,
    transfer: MutableState<Triple<String, String, String?>?>
): (Title) -> Unit = {
    changeFavorite(section, entries, channels, viewModel, transfer, it)
}
