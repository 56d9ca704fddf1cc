/*
 * A callback that passes the bound title to viewModel.openTitle each time it runs.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title

class MyXtvOpenTitleAction(
    private val viewModel: MyXtvViewModel,
    private val info: Title,
) : () -> Unit {
    override fun invoke() {
        viewModel.openTitle(info)
    }
}
