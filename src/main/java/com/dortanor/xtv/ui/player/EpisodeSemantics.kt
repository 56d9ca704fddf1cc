/*
 * Sets an accessibility description, in Spanish, built from the current season, the episode number
 * and its name.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private class EpisodeSemantics(
    private val number: Int,
    private val name: String,
    private val seasonNumber: MutableState<Int?>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) {
        // The season is read on each call, so a null season appears as "null" in the text.
        val season = seasonNumber.value
        properties.contentDescription = "Temporada $season, episodio $number: $name"
    }
}
