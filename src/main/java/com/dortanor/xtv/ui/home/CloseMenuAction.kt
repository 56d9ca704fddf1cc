/*
 * Wraps closeMenu as a zero-argument function reference bound to the menu state and the restore
 * state, so a caller can close the context menu without holding either state.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    private val menu: MutableState<ContextTarget?>,
    private val restore: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        closeMenu(this.menu, this.restore)
    }
}
