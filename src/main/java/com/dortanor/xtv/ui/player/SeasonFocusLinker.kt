/*
 * Routes Up focus moves to the current season's requester.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

private class SeasonFocusLinker(
    private val seasonRequesters: MutableMap<Int, FocusRequester>,
    private val seasonNumber: MutableState<Int?>
) : Function1<FocusProperties, Unit> {
    override fun invoke(props: FocusProperties) {
        val season = seasonNumber.value ?: 0
        // A null season maps to key 0; a missing requester is created and stored, so later lookups
        // share it.
        val requester = seasonRequesters.getOrPut(season) { FocusRequester() }
        props.up = requester
    }
}
