/*
 * Lays out one menu action as a row: its label, limited to two lines with an ellipsis, followed by
 * a fixed trailing arrow glyph.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

private class XtvContextMenuButtonContent(
    private val action: XtvMenuAction,
) {
    @Composable
    fun invoke(scope: RowScope) {
        // Modifier.weight exists only inside RowScope, hence the with(scope). It lets the label
        // take the row width left over after the arrow.
        val baseMod = with(scope) { Modifier.weight(1f) }
        Text(
            text = action.label,
            modifier = baseMod,
            fontSize = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(text = "›", fontSize = 20.sp)
    }
}
