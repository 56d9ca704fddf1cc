/*
 * One poster of the movie-explore row: a click opens the title's detail, and gaining focus records
 * the title as the focused one, which tints the tray. Each card takes its title's focus requester,
 * created on first use, so focus can be sent back to it later.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.components.XtvPosterCard

@Composable
internal fun MovieExploreItem(
    item: Title,
    requesters: MutableMap<String, FocusRequester>,
    onOpenDetail: (Title) -> Unit,
    focusedId: MutableState<String?>,
) {
    XtvPosterCard(
        title = item.title,
        // A year of 0 means unknown and shows no metadata.
        metadata = item.year.takeIf { it > 0 }?.toString().orEmpty(),
        onClick = { onOpenDetail(item) },
        modifier = Modifier.focusRequester(requesters.getOrPut(item.id) { FocusRequester() }),
        posterUrl = item.poster.ifBlank { item.backdrop },
        onFocused = { focusedId.value = item.id },
        width = 72.dp,
        height = 108.dp,
    )
}
