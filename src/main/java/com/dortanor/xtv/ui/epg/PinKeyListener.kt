/*
 * Edits a PIN held in shared MutableState from key events: digits append up to four characters,
 * and delete removes the last one. Other keys return false so they keep propagating.
 */
package com.dortanor.xtv.ui.epg

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class PinKeyListener(
    private val isLoading: Boolean,
    private val pin: MutableState<String>
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        val keyCode = event.keyCode
        // KEYCODE_0..KEYCODE_9 and KEYCODE_NUMPAD_0..KEYCODE_NUMPAD_9
        val digit: Int? = when (keyCode) {
            in 7..16 -> keyCode - 7
            in 144..153 -> keyCode - 144
            else -> null
        }
        // KEYCODE_DEL or KEYCODE_FORWARD_DEL
        val delete = keyCode == 67 || keyCode == 112
        val shouldConsume = digit != null || delete
        if (!shouldConsume) return false

        val isKeyDownEvent = keyEvent.type == KeyEventType.KeyDown
        // Only the first key-down edits, so key-up and held-key repeats add nothing; isLoading
        // blocks all edits.
        if (isKeyDownEvent && !isLoading && event.repeatCount == 0) {
            if (digit != null && pin.value.length < 4) {
                pin.value = pin.value + digit
            } else if (delete && pin.value.isNotEmpty()) {
                pin.value = pin.value.dropLast(1)
            }
        }
        // Digit and delete keys are consumed even when they change nothing, such as a fifth digit.
        return true
    }
}
