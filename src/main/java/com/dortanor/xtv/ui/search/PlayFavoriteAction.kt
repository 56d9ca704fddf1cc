/*
 * Starts playback of a favorite found through search, as a no-argument callback. Its steps run in
 * a fixed order: rememberQuery, storing the title's home key, capturing the origin for its id, and
 * then playback through the library with the literal "SEARCH".
 */
package com.dortanor.xtv.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.home.homeKey
import com.dortanor.xtv.ui.myxtv.MyXtvViewModel
import com.dortanor.xtv.ui.player.PlayerOrigin

internal class PlayFavoriteAction(
    private val media: Title,
    private val playerOrigin: PlayerOrigin,
    private val library: MyXtvViewModel,
    private val recentStore: RecentSearchStore,
    private val queryState: State<String>,
    private val recentState: MutableState<List<String>>,
    private val originKeyState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        rememberQuery(
            recentStore = recentStore,
            queryState = queryState,
            recentState = recentState
        )
        // The key is set before capture and playback, so it is already stored when the library
        // starts playing.
        originKeyState.value = media.homeKey()
        playerOrigin.capture(media.id)
        library.playFavorite(media, "SEARCH")
    }
}
