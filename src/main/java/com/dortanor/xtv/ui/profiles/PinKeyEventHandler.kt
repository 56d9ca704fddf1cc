/*
 * Turns raw key events into edits of a shared PIN string, acting as a Compose key handler
 * function. Top-row and numpad digits append, delete keys trim the last character, and every other
 * key is left unconsumed.
 */
package com.dortanor.xtv.ui.profiles

import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

// Handles digit and delete keys for the 4-digit profile PIN entry.
private class PinKeyEventHandler(
    private val isLoading: Boolean,
    private val pin: androidx.compose.runtime.MutableState<String>,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        val nativeKeyEvent = keyEvent.nativeKeyEvent
        // Digits come from the key code's offset, e.g. KEYCODE_7 minus KEYCODE_0 gives 7.
        val digit = when (nativeKeyEvent.keyCode) {
            in android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9 ->
                nativeKeyEvent.keyCode - android.view.KeyEvent.KEYCODE_0
            in android.view.KeyEvent.KEYCODE_NUMPAD_0..android.view.KeyEvent.KEYCODE_NUMPAD_9 ->
                nativeKeyEvent.keyCode - android.view.KeyEvent.KEYCODE_NUMPAD_0
            else -> null
        }
        val isDelete = nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DEL ||
            nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_FORWARD_DEL
        if (digit != null || isDelete) {
            // Only the first KeyDown acts, so held keys and KeyUp never edit, and loading blocks
            // edits.
            if (keyEvent.type == KeyEventType.KeyDown && nativeKeyEvent.repeatCount == 0 && !isLoading) {
                if (digit != null) {
                    if (pin.value.length < 4) pin.value = pin.value + digit
                } else if (pin.value.isNotEmpty()) {
                    pin.value = pin.value.dropLast(1)
                }
            }
            // Digit and delete keys are consumed even when ignored.
            return true
        }
        return false
    }
}
