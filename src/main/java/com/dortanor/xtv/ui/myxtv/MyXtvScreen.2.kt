/*
 * Builds one horizontally scrolling rail of personal cards and offers small helpers that read or
 * write Compose state values. Every card receives its own title plus the full list, the playing
 * title, the view model, an origin callback, a favourite toggle and an optional focus requester.
 * capturePlayFavorite stores the launch origin before asking the model to play.
 */
package com.dortanor.xtv.ui.myxtv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.components.XtvSectionTitle
import com.dortanor.xtv.ui.components.safeFocusRestorer
import com.dortanor.xtv.ui.home.HomeItem
import com.dortanor.xtv.ui.home.homeKey
import com.dortanor.xtv.ui.player.PlayerOrigin

// A titled row of personal cards; the section heading shows how many titles the row holds.
@Composable
private fun PersonalChannelRail(
    title: String,
    channels: List<Title>,
    all: List<Title>,
    playing: Title?,
    model: MyXtvViewModel,
    origin: (Rect) -> Unit,
    favoriteToggle: (Title) -> Unit = model::toggleFavorite,
    focusRequesters: Map<String, FocusRequester>? = null
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The count comes from channels, not all, so a rail of three titles shows "3" even when
        // all holds ten.
        XtvSectionTitle(title, count = channels.size.toString())
        LazyRow(
            modifier = Modifier.safeFocusRestorer(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            contentPadding = PaddingValues(6.dp)
        ) {
            // homeKey serves both as the lazy item key and as the focus-requester lookup, so each
            // card gets the requester stored under its own key. A missing map or key yields null.
            // Keys must be unique within channels, since LazyRow rejects duplicate keys.
            items(channels, key = { homeKey(it) }) { t ->
                PersonalCard(
                    t,
                    all,
                    playing,
                    model,
                    origin,
                    favoriteToggle,
                    focusRequesters?.get(homeKey(t))
                )
            }
        }
    }
}

// Records where playback was started from, then plays the title from the favourites.
private fun capturePlayFavorite(origin: PlayerOrigin, title: Title, model: MyXtvViewModel) {
    // The origin is captured first, so it is already stored when playback is requested.
    origin.capture(title.id, key = homeKey(title))
    model.playFavorite(title)
}

/**
 * Reading State.value inside composition makes the calling composable recompose when that state
 * changes.
 */
internal fun readTitles(value: State<List<Title>>): List<Title> = value.value
private fun readFlag(value: State<Boolean>): Boolean = value.value
internal fun readHomeItems(value: State<List<HomeItem>>): List<HomeItem> = value.value
private fun readOtherFlag(value: State<Boolean>): Boolean = value.value
private fun readQuery(value: State<String>): String = value.value
internal fun readSelectedTitles(value: State<List<Title>>): List<Title> = value.value
internal fun readTitle(value: State<Title?>): Title? = value.value
private fun readSubtitle(value: State<String>): String = value.value
/**
 * Each setter only assigns the given value; any recomposition follows from the state itself.
 */
private fun setQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFilter(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setRect(state: MutableState<Rect>, value: Rect) {
    state.value = value
}

private fun setSection(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The value parameter is non-null, so this helper can never clear the state back to null.
 */
internal fun setTriple(state: MutableState<Triple<String, String, String>?>, value: Triple<String, String, String>) {
    state.value = value
}
