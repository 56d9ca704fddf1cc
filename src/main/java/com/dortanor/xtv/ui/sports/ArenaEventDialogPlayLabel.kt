/*
 * Draws the given play label as the text content of a row-scoped slot.
 */
package com.dortanor.xtv.ui.sports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

private class ArenaEventDialogPlayLabel(
    private val playLabel: String,
) : @Composable (RowScope) -> Unit {
        @Composable
        override fun invoke(scope: RowScope) {
            Text(playLabel)
        }
    }
