/*
 * Builds the movie-explore tray drawn over a playing movie, as a Compose panel inside a Box. With
 * a selected candidate it shows that movie's poster, title, status text and a "Ver" button.
 * Otherwise it shows a header and then a loading, error, empty or scrollable-row state. All data,
 * focus handles and callbacks come in through the constructor, so each recomposition draws
 * whatever the caller last supplied. Starting the candidate goes through the caller's dismiss
 * function rather than calling onPlayCandidate directly.
 */
package com.dortanor.xtv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.readableMetadata
import com.dortanor.xtv.ui.components.XtvActionStyle
import com.dortanor.xtv.ui.components.XtvArtwork
import com.dortanor.xtv.ui.components.XtvButton
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.theme.XtvTextPrimary
import com.dortanor.xtv.ui.theme.XtvTextSecondary
import com.dortanor.xtv.ui.theme.xtvTypography

/**
 * Holds no state of its own; the row scroll state, the focus requesters and the focusedId
 * MutableState are owned by the caller and are only read or handed on here. The play requester is
 * attached to the "Ver" button, so a focus request on it only works while a candidate is shown.
 */
internal class MovieExploreTrayContent(
    private val surface: Color,
    private val candidate: Title?,
    private val loading: Boolean,
    private val error: String?,
    private val items: List<Title>,
    private val row: LazyListState,
    private val requesters: MutableMap<String, FocusRequester>,
    private val onOpenDetail: (Title) -> Unit,
    private val candidateError: String?,
    private val candidateLoading: Boolean,
    private val onPlayCandidate: () -> Unit,
    private val play: FocusRequester,
    private val onRetryCandidate: () -> Unit,
    private val onRetry: () -> Unit,
    private val focusedId: MutableState<String?>,
) {

    /**
     * This is an extension on BoxScope, so it can only be called inside a Box. dismiss receives
     * the action to run, which lets the caller close the tray and then decide when to invoke that
     * action.
     */
    @Composable
    fun BoxScope.Content(dismiss: (() -> Unit) -> Unit) {
        // The same gradient and side padding wrap both branches, so switching between the
        // candidate view and the list keeps the tray's frame in place.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(trayGradient(surface))
                .padding(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A non-null candidate replaces the whole explore list; the list and its states appear
            // only when candidate is null.
            candidate?.let { selected ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(164.dp)
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // isBlank treats an empty or whitespace-only poster as missing and uses the
                    // backdrop instead, while keeping the poster format and the 92×138 size.
                    XtvArtwork(
                        url = if (selected.poster.isBlank()) selected.backdrop else selected.poster,
                        title = selected.title,
                        format = XtvArtworkFormat.Poster,
                        modifier = Modifier.width(92.dp).height(138.dp).clip(RoundedCornerShape(10.dp)),
                    )
                    // weight(1f) gives this column whatever width the row has left after the 92 dp
                    // artwork and the 20 dp gap.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(
                            selected.title,
                            color = XtvTextPrimary,
                            style = xtvTypography.titleLarge,
                            fontSize = 20.sp,
                            lineHeight = 25.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The first matching case wins: a candidateError hides everything else.
                        // Next comes the loading message, then the fixed prompt when the overview
                        // is blank. When readableMetadata returns null for a non-blank overview,
                        // the same prompt is shown. For example, no error, not loading and
                        // overview "   " gives the prompt.
                        Text(
                            text = candidateError
                                ?: when {
                                    candidateLoading -> "Actualizando información…"
                                    selected.overview.isBlank() -> "La película actual continúa. Confirma para cambiar de película."
                                    else -> readableMetadata(selected.overview)
                                        ?: "La película actual continúa. Confirma para cambiar de película."
                                },
                            color = XtvTextSecondary,
                            style = xtvTypography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            // The lambda is kept across recompositions until onPlayCandidate or
                            // dismiss changes, and it hands onPlayCandidate to dismiss instead of
                            // running it. The button stays disabled while candidateLoading is
                            // true, so playing cannot start on half-loaded data.
                            XtvButton(
                                onClick = remember(onPlayCandidate, dismiss) { { dismiss(onPlayCandidate) } },
                                modifier = Modifier.focusRequester(play),
                                enabled = !candidateLoading,
                                style = XtvActionStyle.Primary,
                            ) {
                                Text("Ver")
                            }
                            // The retry button appears only while candidateError is non-null,
                            // which is the same condition that puts the error text in place of the
                            // overview.
                            if (candidateError != null) {
                                XtvButton(onClick = onRetryCandidate) {
                                    Text("Reintentar")
                                }
                            }
                        }
                    }
                }
            } ?: run {
                // The 44 dp header stays visible in every list state, so loading, error and empty
                // messages all show below it.
                Row(
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Más para explorar", color = XtvTextPrimary, modifier = Modifier.weight(1f), style = xtvTypography.titleMedium)
                    Text("La película sigue reproduciéndose", color = XtvTextSecondary, modifier = Modifier.padding(end = 16.dp), style = xtvTypography.bodySmall)
                }
                when {
                    // Order matters: loading is checked before error and error before emptiness,
                    // so a stale error or an empty list is hidden while a load is running. Each
                    // state uses 120 dp to match the row height.
                    loading -> Text("Preparando películas…", color = XtvTextSecondary, modifier = Modifier.height(120.dp))
                    error != null -> Row(
                        modifier = Modifier.height(120.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(error, color = XtvTextSecondary, modifier = Modifier.weight(1f))
                        XtvButton(onClick = onRetry) {
                            Text("Reintentar")
                        }
                    }
                    // This case is reached only when loading is false and error is null.
                    items.isEmpty() -> Text("No hay otras películas disponibles en este momento.", color = XtvTextSecondary, modifier = Modifier.height(120.dp))
                    else -> LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .safeFocusRestorer(),
                        state = row,
                        contentPadding = PaddingValues(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Items are keyed by id, so the list must not hold two titles with the
                        // same id, because LazyRow rejects duplicate keys. The keys also let row
                        // keep its scroll position when items reorder.
                        items(items, key = { it.id }) { item -> MovieExploreItem(item, requesters, onOpenDetail, focusedId) }
                    }
                }
            }
        }
    }
}
