/*
 * Key handler that calls onRefresh and reports the event as consumed only on a key-down of Enter
 * or D-pad center.
 */
package com.dortanor.xtv.ui.home

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_ENTER
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class RefreshOnKeyHandler(private val onRefresh: () -> Unit) : Function1<KeyEvent, Boolean> {
    /**
     * Key-up and every other key return false without calling onRefresh, so they pass on to other
     * handlers.
     */
    override fun invoke(event: KeyEvent): Boolean = (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.keyCode in listOf(
        KEYCODE_ENTER,
        KEYCODE_DPAD_CENTER
    )).also { if (it) onRefresh() }
}
