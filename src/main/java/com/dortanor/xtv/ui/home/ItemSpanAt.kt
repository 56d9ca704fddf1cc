/*
 * Turns a span selector that takes an item into the (scope, index) form used by lazy grid span
 * callbacks. The scope is passed through unchanged.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, HomeItem) -> GridItemSpan,
    private val items: List<HomeItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
