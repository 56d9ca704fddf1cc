/*
 * Draws a full-width quiet button in a lazy list item that clears the sport filter, because a
 * click calls onSelect with the current moment and a null sport.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import androidx.tv.material3.Text
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton

internal class AllFilterButton(
    private val onSelect: (String, String?) -> Unit,
    private val moment: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Remembered with onSelect and moment as keys, so recompositions reuse the same click
        // lambda until one of them changes.
        val onClick = remember(onSelect, moment) { { onSelect(moment, null) } }
        XtvButton(
            onClick = onClick,
            modifier =
                Modifier
                    .fillMaxWidth(),
            style = XtvActionStyle.Quiet,
            alignStart = true,
            content = { Text("Todos los deportes") },
        )
    }
}
