/*
 * Shows a short note as padded, primary-colored 13 sp text in a lazy list item, passing text,
 * modifier and color by position.
 */
package com.dortanor.xtv.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.theme.XtvPrimary

@Composable
internal fun LazyItemScope.SettingsNoteText(text: String) {
    Text(text, Modifier.padding(12.dp), XtvPrimary, fontSize = 13.sp)
}
