/*
 * Binds one channel to a click callback, so a parameterless click handler reports which channel
 * was pressed.
 */
package com.dortanor.xtv.ui.sports

import com.dortanor.xtv.data.network.SportsHomeChannelDto

internal class ArenaChannelClick(
    private val onClick: (SportsHomeChannelDto) -> Unit,
    private val channel: SportsHomeChannelDto
) : () -> Unit {
    override fun invoke() {
        onClick(channel)
    }
}
