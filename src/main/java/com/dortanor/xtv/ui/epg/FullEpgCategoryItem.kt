package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.dortanor.xtv.ui.components.XtvPill

// ─── BOTONES DE CATEGORÍA ────────────────────────────────────────────────────

@Composable
internal fun allChannelsCategoryAction(
    onCategorySelected: (String?) -> Unit,
): () -> Unit = remember(onCategorySelected) {
    { onCategorySelected(null) }
}

@Composable
internal fun allChannelsCategoryContent(
    categoryId: String?,
    onCategorySelected: (String?) -> Unit,
    focusRequester: FocusRequester,
) {
    // A null id and "ALL_CHANNELS" both count as the all-channels choice, so the pill stays
    // highlighted in either case.
    val isSelected = categoryId == null || categoryId == "ALL_CHANNELS"
    XtvPill(
        label    = "Todos",
        selected = isSelected,
        onClick  = allChannelsCategoryAction(onCategorySelected),
        modifier = Modifier.focusRequester(focusRequester),
    )
}
