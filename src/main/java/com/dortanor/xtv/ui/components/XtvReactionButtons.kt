/*
 * Builds like/dislike controls for movies and series, either as context-menu actions or as a row
 * of buttons. Both use the repository supplied through LocalReactions. Each maps the item kind to
 * a catalog name, loads the current reaction once per kind and id, and sends new reactions from a
 * coroutine tied to the composition. An unknown kind, a blank id or a missing repository produces
 * no controls.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dortanor.xtv.data.profiles.ReactionsRepository

import kotlinx.coroutines.launch

/**
 * The reactions repository. Null when nothing provides one — then nothing
 * is rendered.
 */
val LocalReactions = staticCompositionLocalOf<ReactionsRepository?> { null }

/** Context-menu actions (like/dislike) for a playable item. */
@Composable
fun reactionMenuActions(contentKind: String, contentId: String, onChanged: () -> Unit): List<XtvMenuAction> {
    val reactions = LocalReactions.current ?: return emptyList()
    // Only "movie" and "series" map to a catalog; any other contentKind, such as "live", yields an empty
    // list.
    val catalogId = when (contentKind) {
        "movie" -> "MOVIES"
        "series" -> "SERIES"
        else -> return emptyList()
    }
    if (contentId.isBlank()) return emptyList()
    val scope = rememberCoroutineScope()
    // Keyed on contentKind and contentId, so switching to another item resets the mark to null until the
    // new state loads.
    var state by remember(contentKind, contentId) { mutableStateOf<String?>(null) }
    // Reruns whenever contentKind or contentId changes; until it finishes, neither label shows a check
    // mark.
    LaunchedEffect(contentKind, contentId) { state = reactions.state(catalogId, contentId) }
    val likeLabel = if (state == "LIKE") "✓ Me gusta" else "Me gusta"
    val dislikeLabel = if (state == "DISLIKE") "✓ No me gusta" else "No me gusta"
    return listOf(
        XtvMenuAction(likeLabel, role = XtvActionRole.Approve) {
            // The menu closes before the request starts; the value react returns is not kept here,
            // so the labels still show the state loaded by the effect.
            onChanged()
            scope.launch { reactions.react(catalogId, contentId, "LIKE") }
        },
        XtvMenuAction(dislikeLabel, role = XtvActionRole.Disapprove) {
            onChanged()
            scope.launch { reactions.react(catalogId, contentId, "DISLIKE") }
        }
    )
}

/** Like / dislike pair for a playable item (movie or series). The toggle
 *  state is loaded from and updated through the reactions repository.
 *  Renders nothing when no repository is provided. */
@Composable
fun XtvReactionButtons(kind: String, contentId: String, modifier: Modifier = Modifier) {
    val reactions = LocalReactions.current ?: return
    val catalogId = when (kind) {
        "movie" -> "MOVIES"
        "series" -> "SERIES"
        else -> return
    }
    if (contentId.isBlank()) return
    val scope = rememberCoroutineScope()
    // Same keyed state as in the menu, but here it is also overwritten with the value react
    // returns.
    var state by remember(kind, contentId) { mutableStateOf<String?>(null) }
    LaunchedEffect(kind, contentId) { state = reactions.state(catalogId, contentId) }

    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Each click stores what react returns as the new state. The check mark and selection
        // therefore follow the repository's answer rather than assuming a toggle.
        XtvButton(onClick = {
            scope.launch { state = reactions.react(catalogId, contentId, "LIKE") }
        }, selected = state == "LIKE") {
            Text(if (state == "LIKE") "✓ Me gusta" else "Me gusta", fontSize = 13.sp, maxLines = 1)
        }
        XtvButton(onClick = {
            scope.launch { state = reactions.react(catalogId, contentId, "DISLIKE") }
        }, selected = state == "DISLIKE") {
            Text(if (state == "DISLIKE") "✓ No me gusta" else "No me gusta", fontSize = 13.sp, maxLines = 1)
        }
    }
}
