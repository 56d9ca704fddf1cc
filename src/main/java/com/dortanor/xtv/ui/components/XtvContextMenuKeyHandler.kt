/*
 * Filters key events for the context menu. While suppressRelease is set, the centre and enter keys
 * return true until one of their key-ups clears the flag. Otherwise the result simply reflects
 * closing.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class XtvContextMenuKeyHandler(
    private val suppressRelease: MutableState<Boolean>,
    private val closing: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        val key = nativeEvent.keyCode
        if (suppressRelease.value) {
            // DPAD_CENTER, ENTER and NUMPAD_ENTER
            if (key in listOf(23, 66, 160)) {
                // Only a key-up resets the flag, so key-downs of a held confirm key also keep
                // returning true.
                if (event.type == KeyEventType.KeyUp) {
                    suppressRelease.value = false
                }
                return true
            }
        }
        // For any other key, or once suppression has ended, the event returns true only while
        // closing is true.
        return closing.value
    }
}
