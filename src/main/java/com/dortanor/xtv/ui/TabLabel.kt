/*
 * Tab label content: it shows the tab name and marks the selected tab.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

private class TabLabel(
    private val isSelected: Boolean,
    private val tab: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(button: RowScope) {
        // A selected tab gets a star and two spaces, so "Inicio" shows as "★  Inicio".
        Text(if (isSelected) "★  $tab" else tab)
    }
}
