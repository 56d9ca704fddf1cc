/*
 * Draws one lazy-list row per sport facet. The item at the given index becomes a full-width quiet
 * button whose click selects that sport for the current moment and whose label is a
 * SportCountLabel.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dortanor.xtv.data.network.LiveSportFacetDto
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton

import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth

internal class IndexedItemContent(
    private val items: List<*>,
    private val onSelect: (String, String?) -> Unit,
    private val moment: String,
    private val sport: String?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every element of items must be a LiveSportFacetDto, because any other element makes this
        // cast throw.
        val item = items[index] as LiveSportFacetDto
        val onClick =
            remember(onSelect, moment, item) {
                SelectSportAction(onSelect, moment, item)
            }
        XtvButton(
            onClick = onClick,
            modifier =
                Modifier
                    .fillMaxWidth(),
            style = XtvActionStyle.Quiet,
            alignStart = true,
            content = {
                SportCountLabel(sport, item)(this)
            },
        )
    }
}
