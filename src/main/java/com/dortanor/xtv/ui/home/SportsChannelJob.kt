/*
 * Fetches sports home data through getSportsHome, returning the response or a failure Result
 * holding the thrown exception.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.network.SportsHomeResponseDto

import kotlinx.coroutines.CoroutineScope

internal class SportsChannelJob(private val model: HomeViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): Result<SportsHomeResponseDto> =
        runCatching { model.repository.getSportsHome() }
}
