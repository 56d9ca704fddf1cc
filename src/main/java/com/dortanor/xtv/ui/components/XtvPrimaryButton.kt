/*
 * Wraps XtvButton in the Primary style at Featured size. Click, enabled state and modifier pass
 * straight through, and the label is drawn as its text.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text

@Composable
fun XtvPrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    XtvButton(
        modifier = modifier,
        onClick = onClick,
        enabled = enabled,
        style = XtvActionStyle.Primary,
        size = XtvActionSize.Featured,
    ) {
        // Long labels are cut with an ellipsis, so the text never wraps onto a second line.
        Text(
            text = label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
