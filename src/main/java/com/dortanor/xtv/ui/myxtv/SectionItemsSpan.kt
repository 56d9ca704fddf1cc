/*
 * Adapts a per-title span lambda to the (scope, index) form. The title is resolved as
 * items[index], and the same span scope is passed through unchanged, so an out-of-range index
 * throws.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.dortanor.xtv.data.Title

internal class SectionItemsSpan(
    private val span: (LazyGridItemSpanScope, Title) -> GridItemSpan,
    private val items: List<Title>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
