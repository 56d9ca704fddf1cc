/*
 * Renders a continue-watching panel sized from its enclosing box. A header row holds a title, a
 * subtitle and a close button, and below it sits a three-column grid of continue cards. Card width
 * comes from the box's maxWidth, so three cards and the grid gaps fill the row exactly. The play
 * and info callbacks are bound to each item, and the first card carries the given FocusRequester
 * so the caller can move focus onto it.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.XtvTypography

/**
 * Must run in a BoxWithConstraints scope to read maxWidth; for example, a 1000.dp box gives cards
 * (1000 - 40) / 3 = 320.dp wide.
 */
@Composable
internal fun BoxWithConstraintsScope.HomeAllContinueBoxContent(
    items: List<HomeItem>,
    reduced: Boolean,
    onPlay: (HomeItem) -> Unit,
    onInfo: (HomeItem) -> Unit,
    onDismiss: () -> Unit,
    first: FocusRequester
) {
    // Three columns separated by two 20.dp gaps.
    val cardWidth = (maxWidth - 40.dp) / 3
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // SpaceBetween keeps the title block on the left and pushes the close button to the right
        // edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "Seguir viendo",
                    color = XtvTextPrimary,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                    style = XtvTypography.titleLarge
                )
                Text(
                    "Reanuda desde tu progreso guardado",
                    color = XtvTextSecondary,
                    fontSize = 12.sp
                )
            }
            XtvButton(onDismiss, style = XtvActionStyle.Quiet) {
                Text("Cerrar")
            }
        }
        // The weight gives the grid the height left under the header, so it scrolls inside the
        // panel. Its 20.dp column gap must match the 40.dp subtracted for cardWidth, or the cards
        // overflow or leave slack.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Keys keep each card's state and focus tied to its item when the list changes, so
            // they must be unique within the list.
            items(items, key = { it.key }) { item ->
                // The first card takes the initial focus.
                HomeAllContinueItem(items.indexOf(item), items, items, cardWidth, reduced, first, onPlay, onInfo)
            }
        }
    }
}
