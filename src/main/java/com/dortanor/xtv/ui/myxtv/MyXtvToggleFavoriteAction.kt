/*
 * A callback that passes the bound title to viewModel.toggleFavorite each time it runs.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title

class MyXtvToggleFavoriteAction(
    private val viewModel: MyXtvViewModel,
    private val info: Title,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(info)
    }
}
