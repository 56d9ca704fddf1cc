/*
 * Focus-change callback for one episode card that mirrors its focus flag and records which episode
 * last gained focus.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.dortanor.xtv.data.network.EpisodeDto

private class FocusedCardTracker(
    private val episode: EpisodeDto,
    private val focusedCard: MutableState<Boolean>,
    private val focusedId: MutableState<String?>
) : Function1<FocusState, Unit> {
    override fun invoke(it: FocusState) {
        focusedCard.value = it.isFocused
        // Losing focus leaves focusedId unchanged, so it keeps the last focused id.
        if (it.isFocused) {
            focusedId.value = episode.id
        }
    }
}
