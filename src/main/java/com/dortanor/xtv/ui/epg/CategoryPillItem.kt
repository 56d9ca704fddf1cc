/*
 * Draws one category pill for each lazy-list index. It looks up the category at that index, shows
 * its name through liveCategoryName, and marks it selected when its id matches selectedCategoryId.
 * Its click handler passes that category to onCategorySelected.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dortanor.xtv.data.liveCategoryName
import com.dortanor.xtv.data.network.CategoryDto
import com.dortanor.xtv.ui.components.XtvPill

class CategoryPillItem(val items: List<CategoryDto>, val selectedCategoryId: String, val onCategorySelected: (CategoryDto) -> Unit) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items.
        val cat = items[index]
        val name = cat.name.liveCategoryName()
        val isSelected = (selectedCategoryId == cat.id)
        // Reuse the remembered click handler unless the callback or category changed
        val onClick = remember(onCategorySelected, cat) { { onCategorySelected(cat) } }
        XtvPill(
            label = name,
            selected = isSelected,
            onClick = onClick,
        )
    }
}
