/*
 * Provides two row buttons that pass fixed route strings to the supplied navigation callback: the
 * primary button passes "movies" and the other passes "series".
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton

class MyXtvEmptyActions(
    private val onNavigate: (String) -> Unit,
) {
    @Composable
    fun RowScope.Actions() {
                XtvButton(
                    onClick = { onNavigate("movies") },
                    style = XtvActionStyle.Primary,
                ) { Text("Películas") }
                // Uses the default style, so only the movies button is marked primary.
                XtvButton(onClick = { onNavigate("series") }) { Text("Series") }
            }
}
