/*
 * Renders the leading "all" filter chip, which shows as selected while no filter is chosen.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class ArenaFilterItem(
    private val selectedFilter: String?,
    private val viewportWidth: Float,
    private val onFilter: (String?) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
        @Composable
        override fun invoke(scope: LazyItemScope) {
            // The width is 17% of the viewport, clamped to 140–200 dp; for example, 1000 gives 170
            // dp and 600 gives 102, raised to 140. Clicking passes null, which clears the filter.
            ArenaFilter(
                label = "Todos",
                subtitle = "✦",
                selected = selectedFilter == null,
                width = (viewportWidth * 0.17f).dp.coerceIn(140.dp, 200.dp),
                onClick = remember(onFilter) { { onFilter(null) } },
            )
        }
    }
