/*
 * Renders one button per category index. A button is marked selected when its name equals the
 * shared selectedCategory state, and clicking it writes its name into that same state.
 */
package com.dortanor.xtv.ui

import androidx.tv.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.dortanor.xtv.ui.components.XtvButton

/** Item content for the live category list: one button per category. */
private class DemoLiveCategoryItem(
    private val categories: List<String>,
    private val selectedCategory: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: TvLazyListItemScope, index: Int) {
        // index must lie within categories, or the lookup throws.
        val category = categories[index]
        XtvButton(
            onClick = { selectedCategory.value = category },
            selected = selectedCategory.value == category,
        ) {
            Text(category, maxLines = 1)
        }
    }
}
