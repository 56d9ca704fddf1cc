/*
 * Label text for a filter: a selected filter gets a dot and two spaces in front, so Drama becomes
 * ●  Drama.
 */
package com.dortanor.xtv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

private class DemoMoviesFilterLabel(
    private val isSelected: Boolean,
    private val filter: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (isSelected) "●  $filter" else filter)
    }
}
