/*
 * Fetches the sports agenda through getSports72Agenda, returning the list or a failure Result
 * holding the thrown exception.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.network.SportsEventDto

import kotlinx.coroutines.CoroutineScope

internal class SportsAgendaJob(private val model: HomeViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): Result<List<SportsEventDto>> =
        runCatching { model.repository.getSports72Agenda().orEmpty() }
}
