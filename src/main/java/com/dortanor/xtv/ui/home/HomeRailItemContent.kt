/*
 * Renders one home-rail slot by index, choosing a catalog poster card or a photo card for the item
 * there. Both branches build one slot key from the lane and item key. They pass it to the tracked
 * modifier and bind it into the menu callback, so menu events report the key the slot is tracked
 * under. Small factory objects build the callback lambdas, and remember keeps each one against its
 * inputs, so cards get the same instances across recompositions until select, menu, item or key
 * change.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dortanor.xtv.ui.components.XtvCatalogPosterCard
import com.dortanor.xtv.ui.components.xtvContextInput

/** Per-slot rail content: catalog poster card or photo card. */
class HomeRailItemContent(
    private val items: List<HomeItem>,
    private val lane: String,
    private val width: Dp,
    private val select: (HomeItem) -> Unit,
    private val tracked: (String) -> Modifier,
    private val menu: (HomeItem, String, Boolean) -> Unit,
    private val height: Dp,
    private val reduced: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items; nothing here checks its bounds.
        val item = items[i]
        // For example, lane "recent" and item key "42" give "recent|42", so the same item shown in
        // two lanes gets two distinct keys.
        val key = "$lane|${item.key}"
        // Movies and series without progress, outside the "continue" lane, use the poster card;
        // everything else uses the photo card.
        if (lane != "continue" && item.progress == null &&
            (item.media.kind == "movie" || item.media.kind == "series")
        ) {
            // A long press selects the item just as a tap does, while the context gesture opens
            // the menu with the slot key and the press offset.
            XtvCatalogPosterCard(
                item.media, width,
                remember(select, item) { HomeRailPosterSelect(select, item) },
                tracked(key).xtvContextInput(
                    remember(select, item) { HomeRailPosterLongPress(select, item) },
                    remember(menu, item, key) { HomeRailPosterMenu(menu, item, key) }
                ),
            )
        } else {
            HomePhotoCard(
                item, lane, width, height, reduced,
                tracked(key),
                remember { HomeRailPhotoNoOp },
                remember(select, item) { HomeRailPhotoSelect(select, item) },
                remember(menu, item, key) { HomeRailPhotoMenu(menu, item, key) },
            )
        }
    }
}

private object HomeRailPosterSelect {
    operator fun invoke(select: (HomeItem) -> Unit, item: HomeItem): () -> Unit = {
        select(item)
    }
}

private object HomeRailPosterLongPress {
    operator fun invoke(
        select: (HomeItem) -> Unit,
        item: HomeItem
    ): () -> Unit = {
        select(item)
    }
}

private object HomeRailPosterMenu {
    operator fun invoke(
        menu: (HomeItem, String, Boolean) -> Unit,
        item: HomeItem,
        key: String
    ): (Boolean) -> Unit = {
        menu(item, key, it)
    }
}

private val HomeRailPhotoNoOp: () -> Unit = {}

private object HomeRailPhotoSelect {
    operator fun invoke(
        select: (HomeItem) -> Unit,
        item: HomeItem
    ): () -> Unit = {
        select(item)
    }
}

private object HomeRailPhotoMenu {
    operator fun invoke(
        menu: (HomeItem, String, Boolean) -> Unit,
        item: HomeItem,
        key: String
    ): (Boolean) -> Unit = {
        menu(item, key, it)
    }
}
