/*
 * Wraps closeDetail as a zero-argument function reference bound to the modal return key array, the
 * view model and the restore focus state. Each invoke passes those same three
 * objects.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.MutableState

internal class CloseDetailAction(
    private val modalReturnKey: Array<String>,
    private val viewModel: HomeViewModel,
    private val restore: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        closeDetail(this.modalReturnKey, this.viewModel, this.restore)
    }
}
