/*
 * Renders one settings row as a focusable TV card that makes its section the chosen one when
 * clicked. The chosen section lives in a MutableState that the caller shares among rows. A click
 * therefore recomposes every row that reads it, and only the matching row gets the variant
 * container colour. Focused styling comes from the card's own focused colour and border.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvPrimary
import androidx.tv.material3.Text
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.MaterialTheme
import com.dortanor.xtv.ui.theme.XtvFocusBackground
import com.dortanor.xtv.ui.theme.XtvFocusBorder
import com.dortanor.xtv.ui.theme.XtvSurface
import com.dortanor.xtv.ui.theme.XtvSurfaceVariant

@Composable
fun TvLazyListItemScope.DemoSettingsItem(
    items: List<String>,
    index: Int,
    selected: MutableState<String>,
) {
    // index must lie within items, or items[index] throws.
    val section = items[index]
    // Kept per row across recompositions and updated from onFocusChanged.
    val focused = remember { mutableStateOf(false) }
    // Selection compares strings, so duplicate section names in items would all show as selected
    // together.
    val isSelected = selected.value == section
    // The click lambda is remembered per section, so the same instance is reused until this row's
    // text changes.
    Card(
        onClick = remember(section) { { selected.value = section } },
        modifier = Modifier
            .fillMaxWidth()
            .height(68.dp)
            .onFocusChanged { focused.value = it.isFocused },
        colors = CardDefaults.colors(
            containerColor = if (isSelected) XtvSurfaceVariant else XtvSurface,
            focusedContainerColor = XtvFocusBackground,
        ),
        border = CardDefaults.border(
            focusedBorder = Border(
                BorderStroke(2.dp, XtvFocusBorder),
                shape = MaterialTheme.shapes.medium,
            ),
        ),
    ) {
        // The content gets the same isSelected flag as the container colour, so text and
        // background stay in step.
        Box(Modifier.fillMaxSize().padding(horizontal = 20.dp), contentAlignment = Alignment.CenterStart) {
            Text(
                text = section,
                color = if (isSelected) XtvPrimary else XtvTextPrimary,
                fontSize = 16.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
