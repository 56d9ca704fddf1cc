/*
 * Turns focus changes into a per-channel focus callback.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.ui.focus.FocusState
import com.dortanor.xtv.data.network.SportsHomeChannelDto

internal class ArenaChannelFocus(
    private val onFocus: (SportsHomeChannelDto) -> Unit,
    private val channel: SportsHomeChannelDto
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        // Focus losses arrive here too and are dropped, so onFocus fires only when focus is
        // gained.
        if (!(it.isFocused)) return
        onFocus(channel)
    }
}
