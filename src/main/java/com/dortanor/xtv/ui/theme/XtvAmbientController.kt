/*
 * Keeps ambient backdrop values in Compose snapshot state, so composables that read them update
 * when the values change.
 */
package com.dortanor.xtv.ui.theme

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the ambient backdrop state: the home screen's presence/detail states and the
 * artwork currently shown in the ambience.
 */
class XtvAmbientController {

    internal var homePresence: State<Float>? by mutableStateOf(null)
    internal var homeDetail: State<Float>? by mutableStateOf(null)

    /** Current artwork to show in the ambience; null when there is none. */
    var artworkUrl by mutableStateOf<String?>(null)
        private set

    fun showArtwork(url: String?) {
        // Blank input is stored as null, and " a.jpg " is stored as "a.jpg". The value is written
        // only when it differs.
        val clean = url?.trim()?.takeIf { it.isNotEmpty() }
        if (clean != artworkUrl) artworkUrl = clean
    }
}
