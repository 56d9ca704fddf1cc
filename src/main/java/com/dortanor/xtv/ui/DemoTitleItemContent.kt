/*
 * Renders one poster card for items[index], and clicking it stores that title in the shared
 * selectedTitle state.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.dortanor.xtv.data.Title

class DemoTitleItemContent(
    private val items: List<Title>,
    private val selectedTitle: MutableState<Title>,
) : @Composable TvLazyListItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: TvLazyListItemScope, index: Int) {
        return DemoPosterCard(
            title = items[index].title,
            subtitle = "${items[index].year} · ${items[index].tagline.substringBefore(" ·")}",
            accent = items[index].id.hashCode().ushr(bitCount = 1),
            label = "4K HDR",
            onClick = DemoTitleItemClickAction(
                selectedTitle = selectedTitle,
                title = items[index],
            ),
        )
    }
}
