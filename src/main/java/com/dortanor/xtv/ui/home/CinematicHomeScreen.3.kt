/*
 * Single-slot Array<String?> extensions and a MutableState extension keep a remembered focus key,
 * so closing a menu, an info view or a live handoff can put focus back where it was. Focus keys
 * are either "lane|itemKey" or start with "hero-". recordFocus splits off the lane before '|' to
 * store the key, save a lane cursor, update ambient artwork and choose a neighbor key. tracked
 * registers each key's FocusRequester and bounds with HomeFocusRegistry and sends focus gains to
 * recordFocus.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

import com.dortanor.xtv.ui.player.PlayerOrigin
import com.dortanor.xtv.ui.settings.XtvExperiencePreferences
import com.dortanor.xtv.ui.theme.XtvAmbientController
import com.dortanor.xtv.ui.theme.preferredAmbientArtwork

import java.util.Calendar
import java.util.UUID

// Home screen helpers: menu and info handling, playback requests, focus tracking
// for the home lanes and a local greeting.
private fun MutableState<ContextTarget?>.closeMenu(focusKey: MutableState<String?>) {
    // Reads the target's key before clearing the target; swapping these two steps would always
    // restore null.
    focusKey.value = value?.key; value = null
}

private fun Array<String?>.showInfo(
    model: HomeViewModel,
    registry: HomeFocusRegistry,
    focusKey: MutableState<String?>,
    focusBounds: MutableState<Rect>,
    item: HomeItem,
    event: Boolean = false
) {
    // Slot 0 keeps the key that closeDetail restores. The current focus key wins, otherwise the
    // view model's last focused key. Bounds fall back to Rect.Zero when the registry has none.
    this[0] = focusKey.value ?: model.lastFocused
    focusBounds.value = registry.boundsOf(this[0].orEmpty()) ?: Rect.Zero
    model.onIntent(HomeUiIntent.OpenInfo(item, event))
}

private fun Array<String?>.closeDetail(model: HomeViewModel, focusKey: MutableState<String?>) {
    // Restores whatever showInfo last stored in slot 0, then closes the info view.
    focusKey.value = this[0]; model.onIntent(HomeUiIntent.CloseInfo)
}

private fun Array<String?>.liveRequest(
    surface: PlayerOrigin,
    model: HomeViewModel,
    focusKey: MutableState<String?>,
    onLive: (HomeLiveRequest) -> Unit,
    item: HomeItem,
    play: Boolean
) {
    // The lane id is the text before '|': "live|abc" gives "live", and a key with no '|', such as
    // "hero-play", gives "hero". A fresh UUID makes repeated requests for the same media distinct.
    surface.capture(media = item.media.id)
    val key = focusKey.value ?: model.lastFocused
    // Saving the key on the view model lets recordFocus spot the return to it and clear it.
    this[0] = key; model.liveReturnFocusKey = key
    onLive(
        HomeLiveRequest(
            mediaId = item.media.id,
            intent = if (play) HomeLiveIntent.PLAY_LIVE else HomeLiveIntent.OPEN_LIVE,
            currentLaneId = key.substringBefore('|', "hero"),
            currentItemKey = item.key,
            returnFocusKey = key,
            requestId = UUID.randomUUID().toString()
        )
    )
}

private fun Array<String?>.play(
    surface: PlayerOrigin,
    fallbackKey: Array<String?>,
    model: HomeViewModel,
    focusKey: MutableState<String?>,
    liveReturnKey: Array<String?>,
    onLive: (HomeLiveRequest) -> Unit,
    item: HomeItem
) {
    // The episode id is passed only for kind "episode" and is null otherwise.
    surface.capture(
        media = item.media.id,
        parent = item.seriesId,
        episode = item.media.id.takeIf { item.media.kind == "episode" }
    )
    // Live items close any info view and hand off through liveRequest with PLAY_LIVE. Other kinds
    // dispatch Play. With no current focus, the key comes from fallbackKey's slot.
    this[0] = focusKey.value ?: fallbackKey[0]; if (item.media.kind == "live") {
        model.onIntent(HomeUiIntent.CloseInfo)
        liveReturnKey.liveRequest(surface, model, focusKey, onLive, item, true) } else
        model.onIntent(HomeUiIntent.Play(item))
}

private fun updateHeroController(
    heroController: HomeHeroController,
    screenEntered: Boolean,
    cinematicHovering: Boolean,
    contextMenuOpen: Boolean,
    preferences: XtvExperiencePreferences,
    uiStateState: State<HomeUiState>,
    heroAutoPausedState: MutableState<Boolean>,
) {
    // Auto-advance needs all four conditions. Manual pause is passed on separately.
    heroController.update(
        slides = uiStateState.value.heroSlides,
        autoAdvanceEnabled = screenEntered && !cinematicHovering && !contextMenuOpen && preferences.heroAutoRotate,
        selectedKey = uiStateState.value.selectedSlideKey,
        paused = heroAutoPausedState.value,
    )
}

private fun recordFocus(
    model: HomeViewModel, largeRowItems: List<HomeItem>,
    largePosterItems: List<HomeItem>, posterItems: List<HomeItem>,
    discoverItems: List<HomeItem>, highlightedSlide: HeroSlide?,
    laneStates: List<HomeFocusLane>, focusKeyState: MutableState<String?>,
    uiStateState: State<HomeUiState>, xtvAmbient: XtvAmbientController, key: String
) {
    focusKeyState.value = key
    model.lastFocused = key
    // Focus landing on the saved live-return key ends that return, so the pending key is cleared.
    val returning = model.liveReturnFocusKey == key
    if (returning) model.liveReturnFocusKey = null
    // Only lane keys get a saved cursor; hero keys have no '|' and are skipped.
    if (key.contains('|')) model.saveLaneCursor(key.substringBefore('|'), key)
    when (key.substringBefore('|')) {
        "events" -> {
            // Neighbor is the next event, else the previous one, else "hero-play". With events [a,
            // b] and key "events|b": index 1, slot 2 is missing, so the result is "events|a".
            // Returning early leaves the ambient artwork unchanged for events.
            val index = uiStateState.value.events
                .indexOfFirst { "events|${it.eventId}" == key }
            model.setNeighborKey(
                uiStateState.value.events.getOrNull(index + 1)
                    ?.let { "events|${it.eventId}" }
                    ?: uiStateState.value.events.getOrNull(index - 1)
                        ?.let { "events|${it.eventId}" }
                    ?: "hero-play"
            )
            return
        }
    }

    // Hero keys match no lane list and fall back to the highlighted slide's item.
    val item = when (key.substringBefore('|')) {
        "continue" -> largeRowItems
        "selection" -> largePosterItems
        "series" -> posterItems
        "discover" -> discoverItems
        "recent" -> uiStateState.value.recent
        "favorites" -> uiStateState.value.favorites.map(::HomeItem)
        "live" -> uiStateState.value.presentedLive
        else -> emptyList()
    }.find { "${key.substringBefore('|')}|${it.key}" == key }
        ?: if (key.startsWith("hero-")) highlightedSlide?.item else null
    item?.media?.let { xtvAmbient.showArtwork(preferredAmbientArtwork(it.backdrop, it.poster)) }
    val lanePrefix = key.substringBefore('|') + '|'
    val laneItems = when (key.substringBefore('|')) {
        "continue" -> largeRowItems
        "selection" -> largePosterItems
        "series" -> posterItems
        "discover" -> discoverItems
        "recent" -> uiStateState.value.recent
        "favorites" -> uiStateState.value.favorites.map(::HomeItem)
        "live" -> uiStateState.value.presentedLive
        else -> emptyList()
    }
    // Neighbor is the next item, else the previous item, else the lane before this one in
    // laneStates, using its saved cursor or its first key. For a lone "series|x" at lane index 0,
    // all three miss and the result is "hero-play", as it is for unknown keys.
    val next = laneItems.indexOfFirst { lanePrefix + it.key == key }
    val neighbor = laneItems.getOrNull(next + 1)?.let { lanePrefix + it.key }
        ?: laneItems.getOrNull(next - 1)?.let { lanePrefix + it.key }
        ?: laneStates.getOrNull(laneStates.indexOfFirst { it.id == key.substringBefore('|') } - 1)
            ?.let { model.laneCursor(it.id) ?: it.itemKeys.first() }
    model.setNeighborKey(neighbor ?: "hero-play")
}

private fun tracked(
    heroPrimaryRequester: FocusRequester, focusRegistry: HomeFocusRegistry,
    model: HomeViewModel, uiStateState: State<HomeUiState>,
    largeRowItems: List<HomeItem>, largePosterItems: List<HomeItem>,
    posterItems: List<HomeItem>, discoverItems: List<HomeItem>,
    highlightedSlide: HeroSlide?, xtvAmbient: XtvAmbientController,
    laneStates: List<HomeFocusLane>, focusKeyState: MutableState<String?>, key: String
): Modifier = Modifier.composed {
    // "hero-play" shares the hero's requester so other code can focus the hero button. Other keys
    // keep one requester per key across recompositions.
    val requester = if (key == "hero-play") heroPrimaryRequester else remember(key) { FocusRequester() }
    // Re-runs when the key or requester changes, detaching the old pair before the new one
    // attaches.
    DisposableEffect(key, requester) {
        focusRegistry.attach(key, requester)
        onDispose { focusRegistry.detach(key, requester) }
    }
    // On focus loss, the state is cleared only if it still holds this key, so a newer key already
    // recorded is kept. Root bounds refresh on every layout and feed showInfo.
    Modifier.focusRequester(requester)
        .onFocusChanged { state ->
            if (state.hasFocus) recordFocus(
                model,
                largeRowItems,
                largePosterItems,
                posterItems,
                discoverItems,
                highlightedSlide,
                laneStates,
                focusKeyState,
                uiStateState,
                xtvAmbient,
                key
            )
            else if (focusKeyState.value == key) focusKeyState.value = null
        }
        .onGloballyPositioned { focusRegistry.updateBounds(key, it.boundsInRoot()) }
}

/**
 * Uses the default-zone hour: 0–11 gives the morning greeting, 12–18 the afternoon one (18:59
 * still counts), and 19–23 the evening one.
 */
private fun localHomeGreeting(): String =
    when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 0..11 -> "Buenos días"
        in 12..18 -> "Buenas tardes"
        else -> "Buenas noches"
    }
