/*
 * Holds the arena's list inputs so the lazy-list content lambda forwards them, together with the
 * receiving LazyListScope, to sportsArenaListContent.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.lazy.LazyListScope
import com.dortanor.xtv.data.network.SportsEventDto

private class SportsArenaLazyListBuilder(
    private val label: String,
    private val items: List<SportsEventDto>,
    private val selectedFilter: String?,
    private val viewportWidth: Float,
    private val onFilter: (String?) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        sportsArenaListContent(
            label,
            items,
            selectedFilter,
            viewportWidth,
            onFilter,
            listScope,
        )
    }
}
