/*
 * Shows one search term as a single line of text, drawn with a RowScope receiver so it can only be
 * called inside a Row.
 */
package com.dortanor.xtv.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

private class SearchTermText(
    private val term: String
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(term, maxLines = 1)
    }
}
