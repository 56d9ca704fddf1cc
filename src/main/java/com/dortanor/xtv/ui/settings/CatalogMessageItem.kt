/*
 * Shows the current catalog message as small, secondary-colored text inside a lazy list item.
 */
package com.dortanor.xtv.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.theme.XtvTextSecondary

@Composable
internal fun LazyItemScope.CatalogMessageItem(catalogMessage: State<String>) {
    Text(
        text = catalogMessage.value,
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        color = XtvTextSecondary,
        fontSize = 13.sp
    )
}
