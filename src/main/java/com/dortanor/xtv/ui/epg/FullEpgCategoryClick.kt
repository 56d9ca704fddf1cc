/*
 * Remembers a click lambda that reports the category's id, rebuilding it only when the id or the
 * callback changes.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dortanor.xtv.data.network.CategoryDto

@Composable
internal fun categoryClickAction(category: CategoryDto, onCategorySelected: (String) -> Unit): () -> Unit = remember(category.id, onCategorySelected) {
    { onCategorySelected(category.id) }
}
