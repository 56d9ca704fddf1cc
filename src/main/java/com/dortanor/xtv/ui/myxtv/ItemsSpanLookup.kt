/*
 * Adapts a per-item span function to the index-based form a lazy grid asks for. Each index is
 * looked up in items and passed along with the scope, and an out-of-range index throws.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemsSpanLookup(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        line: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(line, items[index])
}
