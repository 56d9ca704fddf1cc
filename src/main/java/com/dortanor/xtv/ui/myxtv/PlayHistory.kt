/*
 * Records where playback of a history item was started from, then asks the view model to play it.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.ui.home.HomeItem
import com.dortanor.xtv.ui.player.PlayerOrigin

internal fun playHistory(playerOrigin: PlayerOrigin, viewModel: MyXtvViewModel, item: HomeItem) {
    // The origin is captured first, so it is already stored when playback is requested. An episode
    // also records its series and season so the return can reopen it.
    if (item.media.kind == "episode") {
        playerOrigin.capture(item.media.id, item.seriesId, item.season, item.media.id, focusKey = item.key)
    } else {
        playerOrigin.capture(item.media.id, focusKey = item.key)
    }
    viewModel.playHistory(item)
}
