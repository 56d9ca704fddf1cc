/*
 * Remote input for items that have a context menu. A short press of confirm clicks; holding it
 * opens the menu with held = true, and the menu key opens it with held = false. The release of a
 * confirm press that opened the menu does not click.
 */
package com.dortanor.xtv.ui.components

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

private val confirmKeys = setOf(
    AndroidKeyEvent.KEYCODE_DPAD_CENTER,
    AndroidKeyEvent.KEYCODE_ENTER,
    AndroidKeyEvent.KEYCODE_NUMPAD_ENTER,
)

fun Modifier.xtvContextInput(
    onClick: () -> Unit,
    onOpenMenu: (held: Boolean) -> Unit,
): Modifier = composed {
    val pressed = remember { mutableStateOf(false) }
    val opened = remember { mutableStateOf(false) }
    onPreviewKeyEvent { event ->
        val native = event.nativeKeyEvent
        when {
            native.keyCode == AndroidKeyEvent.KEYCODE_MENU -> {
                if (event.type == KeyEventType.KeyDown && native.repeatCount == 0) onOpenMenu(false)
                true
            }
            native.keyCode in confirmKeys -> {
                when (event.type) {
                    KeyEventType.KeyDown -> if (native.repeatCount == 0) {
                        pressed.value = true
                        opened.value = false
                    } else if (pressed.value && !opened.value) {
                        opened.value = true
                        onOpenMenu(true)
                    }
                    KeyEventType.KeyUp -> {
                        if (pressed.value && !opened.value) onClick()
                        pressed.value = false
                        opened.value = false
                    }
                }
                true
            }
            else -> false
        }
    }
}
