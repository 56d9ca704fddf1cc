/*
 * Binds one event to onSelect so it can serve as a no-argument action.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.network.SportsEventDto

internal class SelectEventAction(private val onSelect: (SportsEventDto) -> Unit, private val event: SportsEventDto) : Function0<Unit> {
    override fun invoke() = onSelect(event)
}
