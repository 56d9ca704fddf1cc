/*
 * Picks channel ids and list indices for focus and restoration by scanning positions through a key
 * callback and, where given, an isLoaded check. The first match wins, and most functions return
 * null when count is zero or nothing fits.
 */
package com.dortanor.xtv.ui.epg

/**
 * The first non-blank id wins, in the order home, remembered, focused. The result is null if all
 * of them are null or blank.
 */
fun liveReturnChannelId(
    homeChannelId: String?,
    rememberedChannelId: String?,
    focusedChannelId: String?,
): String? = listOf(homeChannelId, rememberedChannelId, focusedChannelId).firstOrNull { !it.isNullOrBlank() }

fun liveChannelFocusIndex(
    count: Int,
    key: (Int) -> String,
    lastChannel: String?,
    requestedChannel: String?,
): Int? {
    if (count <= 0) return null
    // lastChannel is tried before requestedChannel, and distinct avoids scanning twice when both
    // are the same id.
    listOfNotNull(lastChannel, requestedChannel).distinct().forEach { desired ->
        (0 until count).firstOrNull { key(it) == desired }?.let { return it }
    }
    // With no match, focus goes to the first item rather than returning null.
    return 0
}

fun liveRestorationIndex(
    count: Int,
    key: (Int) -> String,
    isLoaded: (Int) -> Boolean,
    preferredChannelId: String?,
): Int? {
    if (count <= 0) return null
    preferredChannelId
        ?.takeIf { it.isNotBlank() }
        ?.let { preferred ->
            (0 until count).firstOrNull { isLoaded(it) && key(it) == preferred }
        }
        ?.let { return it }
    // Falls back to the first loaded index, or null if none is loaded.
    return (0 until count).firstOrNull { isLoaded(it) }
}

fun liveSafeFullscreenReturnIndex(
    count: Int,
    key: (Int) -> String,
    isLoaded: (Int) -> Boolean,
    preferredChannelId: String?,
): Int? {
    // A non-blank preferred id returns its loaded match or null, never another channel. For
    // example, preferred "b" that is present but not loaded gives null.
    preferredChannelId
        ?.takeIf { it.isNotBlank() }
        ?.let { preferred ->
            return (0 until count).firstOrNull { isLoaded(it) && key(it) == preferred }
        }
    return liveRestorationIndex(count, key, isLoaded, null)
}

/**
 * Gives null if either index is out of range. For example, indices [4, 9], position 1 and size 5
 * give null.
 */
fun safeVisibleSnapshotIndex(
    visibleIndices: List<Int>,
    visibleIndex: Int,
    snapshotSize: Int,
): Int? = visibleIndices.getOrNull(visibleIndex)?.takeIf { it in 0 until snapshotSize }
