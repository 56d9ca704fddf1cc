/*
 * Last grid or list item when the next page failed: a short message and a retry button.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.theme.xtvTextSecondary

/**
 * Holds no state: the button press is passed straight to onRetry, so whether this item stays on
 * screen depends only on the caller's load state.
 */
@Composable
fun TvAppendErrorItem(onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // spacedBy with CenterHorizontally keeps the message and the button together as one centred
    // group 16 dp apart, instead of spreading them to the row's edges.
    Row(
        modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("No se pudieron cargar más títulos", color = xtvTextSecondary, fontSize = 13.sp)
        // Each press calls onRetry once.
        XtvButton(onClick = onRetry, size = XtvActionSize.Compact) { Text("Reintentar") }
    }
}
