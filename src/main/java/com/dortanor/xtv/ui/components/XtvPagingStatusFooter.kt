/*
 * Status line under a paged catalog: while the next page loads it says so, after a failed load it
 * offers the retry button labelled errorLabel, and once the last page is in it shows emptyLabel
 * with the number of titles loaded.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.tv.material3.Text
import com.dortanor.xtv.ui.theme.xtvTextSecondary

@Composable
fun XtvPagingStatusFooter(
    refresh: LoadState,
    append: LoadState,
    itemCount: Int,
    emptyLabel: String,
    errorLabel: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            refresh is LoadState.Error || append is LoadState.Error -> {
                Text("No se pudo completar la carga", color = xtvTextSecondary, fontSize = 12.sp)
                XtvButton(onClick = onRetry, size = XtvActionSize.Compact) { Text(errorLabel) }
            }
            refresh is LoadState.Loading || append is LoadState.Loading ->
                XtvSkeletonCaption("Cargando más títulos")
            append.endOfPaginationReached ->
                Text(
                    "$emptyLabel · $itemCount",
                    color = xtvTextSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                )
        }
    }
}
