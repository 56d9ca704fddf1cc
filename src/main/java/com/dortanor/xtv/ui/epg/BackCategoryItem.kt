/*
 * Renders the back entry of the category menu. Clicking it makes the open parent's own parent the
 * open one, which steps the submenu up one level. Focusing it marks the categories zone.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import com.dortanor.xtv.data.network.CategoryDto

@Composable
internal fun BackCategoryItem(
    openParentId: MutableState<String?>,
    openParent: CategoryDto,
    selectedMenuIndex: Int,
    categoryTarget: FocusRequester,
    zone: MutableState<String>
) {
    // This row carries the category focus target only when the remembered menu index is 0.
    LiveCategoryMenuItem(
        name = "‹ Volver",
        selected = false,
        onClick = {
            openParentId.value = openParent.parentId
        },
        modifier = Modifier
            .then(if (selectedMenuIndex == 0) Modifier.focusRequester(categoryTarget) else Modifier)
            .onFocusChanged { state -> if (state.isFocused) zone.value = "categories" }
    )
}
