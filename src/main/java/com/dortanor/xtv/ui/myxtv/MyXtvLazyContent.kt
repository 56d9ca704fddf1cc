/*
 * Packages the My Xtv list inputs into a function object that a lazy list can call with its
 * LazyListScope. Invoke forwards every captured value to buildLazyContent unchanged, with the
 * scope passed last.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.lazy.LazyListScope
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.home.HomeItem

internal class MyXtvLazyContent(
    private val historyItems: List<HomeItem>,
    private val recentItems: List<HomeItem>,
    private val title: Title,
    private val viewModel: MyXtvViewModel,
    private val onPlay: (HomeItem) -> Unit,
    private val onOpen: (HomeItem) -> Unit,
    private val extras: Map<String, Any?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        buildLazyContent(
            historyItems,
            recentItems,
            title,
            viewModel,
            onPlay,
            onOpen,
            extras,
            scope,
        )
    }
}
