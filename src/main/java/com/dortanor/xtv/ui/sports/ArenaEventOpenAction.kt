/*
 * Opens the captured event when invoked, binding one event to the shared open callback.
 */
package com.dortanor.xtv.ui.sports

import com.dortanor.xtv.data.network.SportsEventDto

internal class ArenaEventOpenAction(
    private val openEvent: (SportsEventDto) -> Unit,
    private val event: SportsEventDto,
) : () -> Unit {
    override fun invoke() {
        openEvent(event)
    }
}
