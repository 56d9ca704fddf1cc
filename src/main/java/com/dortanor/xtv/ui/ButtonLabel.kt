/*
 * Composable that takes the button's row scope, ignores it, and renders the name with TV Material
 * Text.
 */
package com.dortanor.xtv.ui

import androidx.compose.runtime.Composable

// Content of a category button: shows the category name.
internal class ButtonLabel(
    private val cat: String
) {
    @Composable
    operator fun invoke(rowScope: androidx.compose.foundation.layout.RowScope) {
        androidx.tv.material3.Text(cat)
    }
}
