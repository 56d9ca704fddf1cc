/*
 * One entry of the live screen's category menu: a full-width button whose label is the entry name,
 * marked when it is the selected category.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton

@Composable
internal fun LiveCategoryMenuItem(
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    XtvButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        style = XtvActionStyle.Quiet,
        selected = selected,
    ) {
        Text(
            text = name,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontWeight = if (selected) FontWeight.Bold else null,
        )
    }
}
