/*
 * Heading of a content row: the title, with an optional small count or label after it in the
 * primary colour.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.theme.xtvPrimary
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTypography

/**
 * count is a free string rather than a number, so callers can pass a label as well as a count.
 */
@Composable
fun XtvSectionTitle(title: String, count: String? = null, modifier: Modifier = Modifier) {
    Row(
        modifier.padding(start = 4.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title is held to one line.
        Text(title, style = xtvTypography.titleLarge, color = xtvTextPrimary, maxLines = 1)
        // isNullOrBlank treats null, empty and whitespace-only values alike, so "" or " " shows no
        // second text; the check also lets Kotlin smart-cast count to non-null for the Text below.
        if (!count.isNullOrBlank()) {
            Text(count, color = xtvPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
        }
    }
}
