/*
 * Takes a card's bounds as a Rect and stores them in the shared origin state. It tags them with
 * the title's home key, so each call updates both states together.
 */
package com.dortanor.xtv.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.ui.home.homeKey

internal class OriginCaptureAction(
    private val media: Title,
    private val originState: MutableState<Rect>,
    private val originKeyState: MutableState<String?>
) : (Rect) -> Unit {
    override fun invoke(it: Rect) {
        originState.value = it
        originKeyState.value = media.homeKey()
    }
}
