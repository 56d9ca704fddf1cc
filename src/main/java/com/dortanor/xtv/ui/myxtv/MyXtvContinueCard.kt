/*
 * Draws one continue-watching card for a history item through HomePhotoCard. It links the card's
 * focus requester into a map shared by item key. When the card gains focus, it shows the item's
 * preferred artwork, chosen from its backdrop and poster, on the ambient controller.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.dortanor.xtv.ui.home.HomePhotoCard
import com.dortanor.xtv.ui.home.HomeItem
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.theme.XtvAmbientController
import com.dortanor.xtv.ui.theme.preferredAmbientArtwork

class MyXtvContinueCard(
    private val item: HomeItem,
    private val cardFocus: MutableMap<String, FocusRequester>,
    private val ambient: XtvAmbientController,
) {
    @Composable
    operator fun invoke(
        modifier: Modifier,
        open: () -> Unit,
    ) {
        var cardHeight = 0.dp
        var cardWidth = 264.dp
        // getOrPut keeps one FocusRequester per item key in the shared map and reuses it across
        // recompositions. The focus callback is remembered per ambient and item, and the menu callback
        // ignores its flag.
        HomePhotoCard(
            item,
            "continue",
            cardWidth,
            cardHeight,
            HomeMotionEngine.reducedMotion(),
            modifier.focusRequester(cardFocus.getOrPut(item.key) { FocusRequester() }),
            remember(ambient, item) { { ambient.showArtwork(preferredAmbientArtwork(item.media.backdrop, item.media.poster)) } },
            open,
            { _: Boolean -> },
        )
    }
}
