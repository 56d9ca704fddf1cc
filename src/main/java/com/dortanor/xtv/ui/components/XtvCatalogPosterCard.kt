/*
 * Poster card for catalog grids and rails: the title's poster in a 2:3 frame that takes the depth
 * profile's focus ring and z-order, with the title and year below it when showLabel is set.
 * onFocused fires each time the card gains focus; onFocusedBounds receives the card's bounds in
 * the root at that moment.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.theme.AdaptiveDepthEngine
import com.dortanor.xtv.ui.theme.XtvArtworkFormat
import com.dortanor.xtv.ui.theme.xtvArtworkHeight
import com.dortanor.xtv.ui.theme.xtvTextPrimary
import com.dortanor.xtv.ui.theme.xtvTextSecondary

/** Narrowest poster a catalog grid lays out; grids divide their width by it to count columns. */
val XtvCatalogPosterMinWidth: Dp = 152.dp

/**
 * The caller's modifier goes on the Card, not on the outer Column, so click, focus and other
 * modifiers from a grid or rail act on the poster itself; the Column only fixes the width and
 * z-order for the card and its label.
 */
@Composable
fun XtvCatalogPosterCard(
    title: Title,
    width: Dp = XtvCatalogPosterMinWidth,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    onFocused: (() -> Unit)? = null,
    showLabel: Boolean = true,
    selected: Boolean = false,
    onFocusedBounds: ((Rect) -> Unit)? = null,
) {
    // Follows the card's focus so the depth profile and the label weight can react to it; it
    // starts false and only onFocusChanged updates it.
    var focused by remember { mutableStateOf(false) }
    // Latest layout coordinates of the card, kept so the focus callback can report bounds at once
    // instead of waiting for another layout pass; it stays null until the first layout.
    var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // A selected card is drawn like the one playing, so the open title stays marked.
    val profile = AdaptiveDepthEngine.resolveProfile(focused = focused, playing = selected)
    // The profile's zIndex sits on the Column, so a focused or selected card draws over its
    // neighbours when its scale makes it spill outside its slot.
    Column(
        modifier = Modifier.width(width).zIndex(profile.zIndex),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // focusedScale = 1f turns off the card's own focus zoom, leaving the graphicsLayer scale
        // from the profile as the only one; the focused container colour equals the normal one, so
        // the profile alone decides the colour.
        Card(
            onClick = onClick,
            modifier = modifier
                .width(width)
                .height(xtvArtworkHeight(width.value, XtvArtworkFormat.Poster).dp)
                .graphicsLayer {
                    // Scaling in graphicsLayer changes only how the card is drawn, not its
                    // measured size, so a growing card does not push its neighbours in the grid.
                    scaleX = profile.scale.value
                    scaleY = profile.scale.value
                }
                .onGloballyPositioned { coordinates = it }
                .onFocusChanged { state ->
                    focused = state.isFocused
                    // Both callbacks fire only when focus is gained, never when it is lost, and
                    // onFocused runs before the bounds are reported.
                    if (state.isFocused) {
                        onFocused?.invoke()
                        // Bounds are sent only while the coordinates are attached; before the
                        // first layout or after the card leaves the layout, onFocused still runs
                        // but onFocusedBounds is skipped.
                        coordinates?.takeIf { it.isAttached }?.let { onFocusedBounds?.invoke(it.boundsInRoot()) }
                    }
                },
            shape = CardDefaults.shape(RoundedCornerShape(12.dp)),
            border = CardDefaults.border(focusedBorder = profile.border),
            colors = CardDefaults.colors(
                containerColor = profile.containerColor,
                focusedContainerColor = profile.containerColor,
            ),
            scale = CardDefaults.scale(focusedScale = 1f),
        ) {
            // The artwork fills the whole card, so its frame comes entirely from the width and the
            // poster height that xtvArtworkHeight derives from it.
            XtvArtwork(
                url = title.poster,
                title = title.title,
                format = XtvArtworkFormat.Poster,
                modifier = Modifier.fillMaxSize(),
                posterCrop = true,
            )
        }
        // With showLabel false only the poster remains.
        if (showLabel) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The weight changes from Medium to SemiBold with focus; a single line with an
                // ellipsis keeps long titles from growing the label downwards.
                Text(
                    text = title.title,
                    color = xtvTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A year of 0 or below counts as unknown and its line is left out, so such cards
                // have a shorter label.
                if (title.year > 0) {
                    Text(text = title.year.toString(), color = xtvTextSecondary, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}
