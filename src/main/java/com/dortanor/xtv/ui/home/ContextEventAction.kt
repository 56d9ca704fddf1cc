/*
 * Binds one event to onContext so it can serve as a no-argument action.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.network.SportsEventDto

internal class ContextEventAction(private val onContext: (SportsEventDto) -> Unit, private val event: SportsEventDto) : Function0<Unit> {
    override fun invoke() = onContext(event)
}
