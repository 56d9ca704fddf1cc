/*
 * Builds the click action for a category row. A row with children opens as a submenu. A leaf row
 * selects its category, and the "all" row selects null.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortanor.xtv.data.network.CategoryDto

@Composable
internal fun CategoryClickAction(
    hasChildren: Boolean,
    category: CategoryDto,
    openParentId: MutableState<String?>,
    isAll: Boolean,
    categoryId: String?,
    onCategorySelected: (String?) -> Unit,
    lastChannelId: MutableState<String?>
): () -> Unit {
    return {
        if (hasChildren) {
            openParentId.value = category.id
        } else {
            // For example, clicking the all row while categoryId is already null changes nothing.
            val selectedId = if (isAll) null else category.id
            if (categoryId != selectedId) {
                lastChannelId.value = null
                onCategorySelected(selectedId)
            }
        }
    }
}
