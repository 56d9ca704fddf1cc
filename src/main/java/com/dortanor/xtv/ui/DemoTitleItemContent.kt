/*
 * Renders one poster card for items[index], and clicking it stores that title in the shared
 * selectedTitle state.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.components.XtvPosterCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.dortanor.xtv.data.Title

class DemoTitleItemContent(
    private val items: List<Title>,
    private val selectedTitle: MutableState<Title>,
) {
    @Composable
    fun invoke(scope: TvLazyListItemScope, index: Int) {
        return XtvPosterCard(
            title = items[index].title,
            metadata = "${items[index].year} · ${items[index].tagline.substringBefore(" ·")}",
            gradientIndex = items[index].id.hashCode().ushr(bitCount = 1),
            badge = "4K HDR",
            onClick = DemoTitleItemClickAction(
                selectedTitle = selectedTitle,
                title = items[index],
            ),
        )
    }
}
