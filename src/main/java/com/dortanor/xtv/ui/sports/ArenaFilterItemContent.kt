/*
 * Renders the filter chip at one index of a lazy list, using the label and symbol helpers and
 * marking it selected when it equals selectedFilter.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class ArenaFilterItemContent(
    private val items: List<String>,
    private val selectedFilter: String?,
    private val viewportWidth: Float,
    private val onFilter: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val filter = items[index]
        val label = sportsFilterLabel(filter)
        val symbol = sportsFilterSymbol(filter)
        val selected = selectedFilter == filter
        // 17% of viewportWidth, clamped to 140–200 dp: 1000 gives 170 dp, while 600 gives 102 and
        // is raised to 140.
        val filterWidth = (viewportWidth * 0.17f).dp.coerceIn(140.dp, 200.dp)
        // Keyed on onFilter and filter so that recompositions reuse the same click lambda.
        val onClick = remember(onFilter, filter) { { onFilter(filter) } }
        ArenaFilter(
            label = label,
            subtitle = symbol,
            selected = selected,
            width = filterWidth,
            onClick = onClick,
        )
    }
}
