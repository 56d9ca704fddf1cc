/*
 * Renders the current sort order as a small text label inside a row. It reads the shared
 * alphabetical flag, so the label recomposes whenever that flag flips.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

class MyXtvSortLabel(
    private val alphabetical: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Label() {
        Text(text = if (alphabetical.value) "Orden: A–Z" else "Orden: guardados recientemente", fontSize = 11.sp)
    }
}
