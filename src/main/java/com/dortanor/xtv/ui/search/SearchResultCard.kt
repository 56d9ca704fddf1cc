/*
 * Draws one search result as a focusable card. It fetches or creates the FocusRequester stored
 * under the title's home key and attaches it to the caller's modifier. It then draws a photo card
 * for live titles and a catalog poster for the rest. Both cards run the same open callback on
 * click and send artwork to the ambient controller on focus.
 */
package com.dortanor.xtv.ui.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.components.XtvCatalogPosterCard
import com.dortanor.xtv.ui.components.XtvCatalogPosterMinWidth
import com.dortanor.xtv.ui.home.HomeItem
import com.dortanor.xtv.ui.home.HomePhotoCard
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.home.homeKey
import com.dortanor.xtv.ui.theme.XtvAmbientController
import com.dortanor.xtv.ui.theme.preferredAmbientArtwork

internal class SearchResultCard(
    private val resultFocus: MutableMap<String, FocusRequester>,
    private val media: Title,
    private val ambient: XtvAmbientController
) {
    @Composable
    operator fun invoke(
        sourceModifier: Modifier,
        open: () -> Unit,
        selected: Boolean = false,
        onFocusedBounds: ((Rect) -> Unit)? = null,
    ) {
        // getOrPut keeps one requester per key across recompositions, so code that holds the map
        // can move focus to this card. Titles with equal keys share one requester.
        val cardFocus = resultFocus.getOrPut(media.homeKey()) { FocusRequester() }
        val focusModifier = sourceModifier.focusRequester(cardFocus)

        // Live channels use the photo card, everything else the catalog poster
        if (media.kind == "live") {
            HomePhotoCard(
                HomeItem(media = media),
                "live",
                156.dp,
                0.dp,
                HomeMotionEngine.reducedMotion(),
                focusModifier,
                { ambient.showArtwork(media.poster) },
                open,
                {}
            )
        } else {
            XtvCatalogPosterCard(
                title = media,
                width = XtvCatalogPosterMinWidth,
                onClick = open,
                modifier = focusModifier,
                onFocused = { ambient.showArtwork(preferredAmbientArtwork(media.backdrop, media.poster)) },
                showLabel = true,
                selected = selected,
                onFocusedBounds = onFocusedBounds
            )
        }
    }
}
