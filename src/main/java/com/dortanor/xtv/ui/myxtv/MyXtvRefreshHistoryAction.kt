/*
 * Wraps viewModel.refreshHistory as a callback that takes no arguments.
 */
package com.dortanor.xtv.ui.myxtv

class MyXtvRefreshHistoryAction(
    private val viewModel: MyXtvViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshHistory()
    }
}
