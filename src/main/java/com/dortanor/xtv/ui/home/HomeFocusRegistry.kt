/*
 * Maps semantic keys to FocusRequesters and their last known on-screen bounds. Bounds are kept
 * only while a requester is attached, and detaching a key drops both entries.
 */
package com.dortanor.xtv.ui.home

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect

/**
 * Runtime association from Home semantic keys to actual Compose [FocusRequester]s.
 * A key is only detached when the given requester is still the one attached to it.
 */
class HomeFocusRegistry {
    private val requesters = mutableMapOf<String, FocusRequester>()
    private val bounds = mutableMapOf<String, Rect>()

    fun attach(id: String, requester: FocusRequester) {
        requesters[id] = requester
    }

    fun detach(id: String, requester: FocusRequester) {
        // Identity check: a requester that was replaced by a later attach cannot remove its
        // replacement.
        if (requesters[id] === requester) {
            requesters.remove(id)
            bounds.remove(id)
        }
    }

    /**
     * Gives false when the key is unknown or when requestFocus throws.
     */
    fun request(id: String): Boolean =
        requesters[id]?.let { requester ->
            runCatching { requester.requestFocus() }.isSuccess
        } ?: false

    fun updateBounds(id: String, rect: Rect) {
        // Bounds reported for an unattached key are ignored.
        if (requesters.containsKey(id)) bounds[id] = rect
    }

    fun boundsOf(id: String): Rect? = bounds[id]

    fun attachedCount(): Int = requesters.size
}
