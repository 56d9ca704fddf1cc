/*
 * Helpers for the cinematic home screen that move D-pad focus between the hero, the content lanes,
 * overlays and the side rail, and react to lifecycle and exit events. Every focus change goes
 * through moveFocus, which cancels the previous focus coroutine held in focusJob, publishes the
 * pending key in intendedFocus, and then scrolls and requests focus over several frames. The
 * one-element railReturnKey array is shared by the rail entry and exit paths, so leaving the rail
 * returns to the key stored on entry.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Builds an observer that recomputes isResumed on every event, stops the hero on pause and asks
 * the model to refresh continuity on resume.
 */
private fun homeLifecycleObserver(
    lifecycle: Lifecycle,
    heroController: HomeHeroController,
    model: HomeViewModel,
    isResumed: MutableState<Boolean>,
): LifecycleEventObserver = LifecycleEventObserver { _, event ->
    isResumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    if (event == Lifecycle.Event.ON_PAUSE) {
        heroController.stop()
    }
    if (event == Lifecycle.Event.ON_RESUME) {
        model.refreshContinuityOnResume()
    }
}

/**
 * Prefers the currently focused key and otherwise falls back to the key stored when the rail was
 * entered.
 */
private fun railReturnTarget(railReturnKey: Array<String>, focusedKey: MutableState<String?>): String =
    focusedKey.value ?: railReturnKey[0]

// Resolves the target to a focusable key, scrolls its section and row into view, then requests focus.
internal fun moveFocus(
    railReturnKey: Array<String>,
    model: HomeViewModel,
    focusRail: () -> Unit,
    lanes: List<HomeFocusLane>,
    activeSlide: HeroSlide?,
    scope: CoroutineScope,
    focusedKey: MutableState<String?>,
    focusJob: MutableState<Job?>,
    intendedFocus: MutableState<String?>,
    emptyContinue: Boolean,
    rootKeys: List<String>,
    verticalState: LazyListState,
    rowStates: Map<String, LazyListState>,
    focusRegistry: HomeFocusRegistry,
    target: String,
    force: Boolean = false,
) {
    // Repeated targets are ignored unless forced, except "rail", which always runs so the return
    // key is refreshed; e.g. focusedKey "hero-play" with target "hero-play" returns here.
    if (!force && target == focusedKey.value && target != "rail") return
    focusJob.value?.cancel()
    if (target == "rail") {
        // Remembers where to come back to; if nothing is focused, the model's last focused key is
        // used.
        railReturnKey[0] = focusedKey.value ?: model.lastFocused
        intendedFocus.value = null
        focusRail()
        return
    }
    val focusableKeys = lanes.flatMap { lane ->
        lane.itemKeys + if (lane.hasAll) listOf("${lane.id}-all") else emptyList()
    }
    var resolved = target
    // Retry and notice keys are taken as they are; other targets go through homeEntryFocus, whose
    // flag is true whenever the active slide is not a series, including when there is no slide.
    if (target != "module-retry" && !target.startsWith("notice-")) {
        resolved = homeEntryFocus(target, lanes, activeSlide?.item?.media?.kind != "series")
    }
    // A key containing '|' that no lane holds, such as a removed item, falls back to the model's
    // neighbor key if still focusable, else the first lane's first item, else "hero-play".
    val key = if (resolved.contains('|') && resolved !in focusableKeys) {
        model.neighborKey.takeIf { it in focusableKeys }
            ?: lanes.firstOrNull()?.itemKeys?.firstOrNull()
            ?: "hero-play"
    } else {
        resolved
    }
    intendedFocus.value = key
    focusJob.value = scope.launch {
        // Matches either an item key or a lane's "-all" key, so "continue-all" maps to the lane
        // with id "continue".
        val lane = lanes.firstOrNull { key in it.itemKeys || key == "${it.id}-all" }
        val section = when (lane?.id) {
            "favorites" -> "favorites-rail"
            "selection" -> "selection-rail"
            "events" -> "events-rail"
            "recent" -> "recent-rail"
            "series" -> "series-rail"
            "continue" -> if (emptyContinue) "continue-empty" else "large-rail"
            "live" -> "live-rail"
            "discover" -> "discover-rail"
            else -> when {
                key == "module-retry" -> "module-errors"
                key.startsWith("notice-") -> "notice-overlay"
                else -> "cinematic-hero"
            }
        }
        val sectionIndex = rootKeys.indexOf(section)
        // Hero keys first bring the page back to the top whenever it is scrolled at all.
        if (key.startsWith("hero-") &&
            (verticalState.firstVisibleItemIndex != 0 || verticalState.firstVisibleItemScrollOffset > 0)
        ) {
            verticalState.animateScrollToItem(0)
        }
        val visibleSections = verticalState.layoutInfo.visibleItemsInfo.map { it.key.toString() }.toSet()
        // A section missing from rootKeys gives -1 and is never scrolled to; otherwise the jump
        // happens only when the viewport policy says it must be composed.
        if (sectionIndex >= 0 && HomeViewportPolicy.needsSectionComposition(section, visibleSections)) {
            verticalState.scrollToItem(sectionIndex)
        }
        // Waits one frame so the row list reflects the vertical scroll before its visible items
        // are checked.
        withFrameNanos { }
        // Only item keys scroll their row; "-all" keys keep the row position.
        if (lane != null && key in lane.itemKeys) {
            val rowState = rowStates[lane.id]
            val itemIndex = lane.itemKeys.indexOf(key)
            if (rowState != null && rowState.layoutInfo.visibleItemsInfo.none { it.key == key }) {
                rowState.scrollToItem(itemIndex)
            }
        }
        withFrameNanos { }
        var focused = focusRegistry.request(key)
        if (!focused) {
            // Give layout one more frame before retrying.
            withFrameNanos { }
            focused = focusRegistry.request(key)
        }
        // After two failed requests, focus goes to the lane's first item or to "hero-play", unless
        // that is the key that already failed.
        if (!focused) {
            val fallback = lane?.itemKeys?.firstOrNull() ?: "hero-play"
            if (fallback != key) {
                focusRegistry.request(fallback)
            }
        }
        // A job cancelled by a newer move never reaches this line, so it cannot clear the key the
        // newer move published.
        intendedFocus.value = null
    }
}

private fun onRailRequested(
    heroController: HomeHeroController,
    userNavigated: MutableState<Boolean>,
    railReturnKey: Array<String>,
    model: HomeViewModel,
    focusRail: () -> Unit,
    lanes: List<HomeFocusLane>,
    activeSlide: HeroSlide?,
    scope: CoroutineScope,
    focusedKey: MutableState<String?>,
    focusJob: MutableState<Job?>,
    intendedFocus: MutableState<String?>,
    emptyContinue: Boolean,
    rootKeys: List<String>,
    verticalState: LazyListState,
    rowStates: Map<String, LazyListState>,
    focusRegistry: HomeFocusRegistry,
) {
    // Counts as user interaction with the hero before focus moves to the rail.
    heroController.interact()
    userNavigated.value = true
    moveFocus(
        railReturnKey, model, focusRail, lanes, activeSlide, scope, focusedKey, focusJob, intendedFocus,
        emptyContinue, rootKeys, verticalState, rowStates, focusRegistry, "rail",
    )
}

private fun onRailExit(
    heroController: HomeHeroController,
    model: HomeViewModel,
    railReturnKey: Array<String>,
    lanes: List<HomeFocusLane>,
    activeSlide: HeroSlide?,
    userNavigated: MutableState<Boolean>,
    focusRail: () -> Unit,
    scope: CoroutineScope,
    focusedKey: MutableState<String?>,
    focusJob: MutableState<Job?>,
    intendedFocus: MutableState<String?>,
    emptyContinue: Boolean,
    rootKeys: List<String>,
    verticalState: LazyListState,
    rowStates: Map<String, LazyListState>,
    focusRegistry: HomeFocusRegistry,
) {
    heroController.interact()
    userNavigated.value = true
    // A live return key from the model takes precedence over the key stored when the rail was
    // entered.
    val returnKey = model.liveReturnFocusKey ?: railReturnKey[0]
    // Forced so the move runs even when focusedKey already equals the target.
    moveFocus(
        railReturnKey, model, focusRail, lanes, activeSlide, scope, focusedKey, focusJob, intendedFocus,
        emptyContinue, rootKeys, verticalState, rowStates, focusRegistry,
        homeEntryFocus(returnKey, lanes, activeSlide?.item?.media?.kind != "series"),
        true,
    )
}

private fun DisposableEffectScope.registerExitHandler(
    register: (() -> Unit) -> Unit,
    latestExit: State<() -> Unit>,
    originState: MutableState<String?>,
): DisposableEffectResult {
    // The lambda reads latestExit at call time, so the newest handler runs without registering
    // again.
    register { latestExit.value() }
    return onDispose {
        // Disposal swaps in a no-op and clears the origin so no stale exit handler remains.
        register { }
        originState.value = null
    }
}

internal fun openMenu(
    focusRegistry: HomeFocusRegistry,
    contextTarget: MutableState<ContextTarget?>,
    item: HomeItem,
    key: String,
    longPress: Boolean,
) {
    // A key with no recorded bounds anchors the menu at Rect.Zero.
    contextTarget.value = ContextTarget(item, key, focusRegistry.boundsOf(key) ?: Rect.Zero, longPress)
}
