/*
 * Renders a button label and puts a bullet before it when the selected value `moment` equals this
 * entry's `id`, so the active choice stands out.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

internal class ButtonLabelText(
    private val moment: String,
    private val id: String,
    private val label: String,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        androidx.tv.material3.Text(
            text = if (moment == id) "● $label" else label,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier,
            color = androidx.compose.ui.graphics.Color.Unspecified,
            fontSize = androidx.compose.ui.unit.TextUnit.Unspecified,
            fontStyle = null,
            fontWeight = null,
            fontFamily = null,
            letterSpacing = androidx.compose.ui.unit.TextUnit.Unspecified,
            textDecoration = null,
            textAlign = null,
            lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified,
            softWrap = true,
        )
    }
}
