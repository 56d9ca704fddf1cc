/*
 * Builds a transfer triple of "history", the item key and a neighbour key, then asks the view
 * model to hide the item's progress.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dortanor.xtv.ui.home.HomeItem

class MyXtvHistoryPlayAction(
    private val item: HomeItem,
    private val viewModel: MyXtvViewModel,
    private val history: State<List<HomeItem>>,
    private val transfer: MutableState<Triple<String, String, String?>?>,
) : () -> Unit {
    override fun invoke() {
        val items = history.value
        // With keys [a, b, c], item b gives neighbour c, item c gives b, and a lone item gives
        // null.
        val index = items.indexOfFirst { it.key == item.key }
        // Neighbour key: the next entry, or the previous one when there is no next.
        transfer.value = Triple("history", item.key, items.getOrNull(index + 1)?.key ?: items.getOrNull(index - 1)?.key)
        viewModel.hideProgress(item)
    }
}
