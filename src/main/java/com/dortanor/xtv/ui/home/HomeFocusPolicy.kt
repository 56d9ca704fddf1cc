/*
 * Decides which Home key should hold focus when the screen is entered and where each D-pad move
 * goes next, working only on string keys. homeEntryFocus restores the remembered key only if it
 * still exists as a hero button, a lane card or a lane's "-all" tile; otherwise it falls back to
 * "hero-play". nextHomeFocus checks the key against hero slides, hero buttons, notices, module
 * retry and lane keys, in that order. Leaving leftwards always lands on "rail", and the remembered
 * card for each lane comes from the cursor callback.
 */
package com.dortanor.xtv.ui.home

fun homeEntryFocus(
    lastFocused: String?,
    lanes: List<HomeFocusLane>,
    heroHasSecondary: Boolean = true,
): String {
    val hero = lastFocused?.takeIf {
        (it == "hero-play" || it == "hero-info") &&
            (heroHasSecondary || it != "hero-info")
    }
    // Without a secondary hero action, a remembered "hero-info" maps to play instead of falling
    // through to the lane search.
    if (lastFocused == "hero-info" && !heroHasSecondary) return "hero-play"
    if (hero != null) return hero
    if (lastFocused != null && lastFocused.startsWith("hero-slide-")) return "hero-play"
    // The key is kept only if some lane still holds it, for example "row1-all" counts only while
    // that lane has hasAll set.
    return lanes.firstOrNull { lane ->
        lastFocused in lane.itemKeys ||
            (lane.hasAll && lastFocused == "${lane.id}-all")
    }?.let { lastFocused } ?: "hero-play"
}

fun nextHomeFocus(
    key: String,
    direction: HomeDirection,
    lanes: List<HomeFocusLane>,
    cursor: (String) -> String?,
    recovery: Boolean = false,
    noticeKeys: List<String> = emptyList(),
    moduleError: Boolean = false,
    heroSlideCount: Int = 1,
    currentSlideIndex: Int = 0,
    heroHasSecondary: Boolean = true,
): String {
    // Remembered card of the lane if it is still present, else its first card.
    fun nextCard(i: Int): String = lanes.getOrNull(i)
        ?.let { lane -> cursor(lane.id)?.takeIf { it in lane.itemKeys } ?: lane.itemKeys.firstOrNull() }
        ?: "hero-play"

    // Hero slide keys always move focus to the play button.
    if (key.startsWith("hero-slide-")) return "hero-play"
    val heroKeys = if (heroHasSecondary) {
        listOf("hero-play", "hero-info")
    } else {
        listOf("hero-play")
    }
    if (key in heroKeys) return when (direction) {
        // For example, LEFT from "hero-play" looks up index -1, which gives null and so "rail".
        HomeDirection.LEFT -> heroKeys.getOrNull(heroKeys.indexOf(key) - 1) ?: "rail"
        HomeDirection.RIGHT -> heroKeys.getOrNull(heroKeys.indexOf(key) + 1) ?: key
        HomeDirection.UP -> "rail"
        HomeDirection.DOWN -> nextCard(0)
    }

    // Notices sit below the last lane, and RIGHT on the last notice or DOWN on any notice keeps
    // focus where it is.
    if (key in noticeKeys) return when (direction) {
        HomeDirection.LEFT -> noticeKeys.getOrNull(noticeKeys.indexOf(key) - 1) ?: "rail"
        HomeDirection.RIGHT -> noticeKeys.getOrNull(noticeKeys.indexOf(key) + 1) ?: key
        HomeDirection.UP -> if (moduleError) "module-retry" else nextCard(lanes.lastIndex)
        HomeDirection.DOWN -> key
    }
    if (key == "module-retry") return when (direction) {
        HomeDirection.LEFT -> "rail"
        HomeDirection.RIGHT -> key
        HomeDirection.UP -> nextCard(lanes.lastIndex)
        HomeDirection.DOWN -> noticeKeys.firstOrNull() ?: key
    }

    // A lane's "-all" tile resolves to that lane, just like its cards.
    val laneIndex = lanes.indexOfFirst { key in it.itemKeys || key == "${it.id}-all" }
    // An unknown key keeps focus unchanged.
    val lane = lanes.getOrNull(laneIndex) ?: return key
    val itemIndex = lane.itemKeys.indexOf(key)
    // A negative index here means the key is the lane's "-all" tile.
    if (itemIndex < 0) {
        return when (direction) {
            HomeDirection.LEFT -> lane.itemKeys.lastOrNull() ?: "rail"
            HomeDirection.RIGHT -> key
            // The cursor under "hero-actions" supplies the remembered hero button when moving up
            // from the first lane.
            HomeDirection.UP -> if (laneIndex == 0) cursor("hero-actions") ?: "hero-play" else nextCard(laneIndex - 1)
            HomeDirection.DOWN -> if (laneIndex == lanes.lastIndex) {
                if (moduleError) "module-retry" else noticeKeys.firstOrNull() ?: key
            } else nextCard(laneIndex + 1)
        }
    }

    return when (direction) {
        HomeDirection.LEFT -> lane.itemKeys.getOrNull(itemIndex - 1) ?: "rail"
        // At the end of a lane, focus moves on to the "-all" tile if there is one, and otherwise
        // stays put.
        HomeDirection.RIGHT -> lane.itemKeys.getOrNull(itemIndex + 1) ?: if (lane.hasAll) "${lane.id}-all" else key
        HomeDirection.UP -> if (laneIndex == 0) cursor("hero-actions") ?: "hero-play" else nextCard(laneIndex - 1)
        HomeDirection.DOWN -> if (laneIndex == lanes.lastIndex) {
            if (moduleError) "module-retry" else noticeKeys.firstOrNull() ?: key
        } else nextCard(laneIndex + 1)
    }
}
