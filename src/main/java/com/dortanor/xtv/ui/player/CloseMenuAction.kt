/*
 * Wraps closeMenu as a no-argument callback, capturing the change listener, coroutine scope, menu
 * state and focus requesters it needs.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class CloseMenuAction(
    private val onMenuChanged: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val menu: MutableState<EpisodeTrayMenu?>,
    private val requesters: Map<String, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        closeMenu(onMenuChanged, scope, menu, requesters)
    }
}
