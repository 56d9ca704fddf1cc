/*
 * Handles key presses on one top navigation tab: Left and Right move focus between tabs, with held
 * keys throttled, and Down leaves the bar. The one-slot lastLateralKeyAt array is written in
 * place, so all handlers given the same array share one timestamp.
 */
package com.dortanor.xtv.ui

import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.dortanor.xtv.ui.components.TopNavFocusController

internal class TvNavigationKeyHandler(
    private val lastLateralKeyAt: LongArray,
    private val index: Int,
    private val scope: LazyItemScope,
    private val focusManager: FocusManager,
    private val topNavController: TopNavFocusController,
    private val selectedIndex: Int,
    private val onReturnHome: () -> Unit,
    private val tabFocusRequesters: List<FocusRequester>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is handled; key-up and other types return false and pass on unconsumed.
        return if (event.type != KeyEventType.KeyDown) {
            false
        } else when (event.key) {
            Key.DirectionLeft, Key.DirectionRight -> {
                val now = SystemClock.uptimeMillis()
                // Held keys only move focus every 65 ms
                if (event.nativeKeyEvent.repeatCount != 0 &&
                    now - lastLateralKeyAt[0] < 65L
                ) {
                    // A first press (repeatCount 0) always moves; a repeat at 1040 after a move at
                    // 1000 is consumed without moving.
                    true
                } else {
                    lastLateralKeyAt[0] = now
                    // Clamped to the bar, so Left on tab 0 gives target 0, equal to index: the
                    // press is consumed and focus stays.
                    val target = (index + if (event.key == Key.DirectionRight) 1 else -1)
                        .coerceIn(0, NAV_ITEMS.lastIndex)
                    if (target != index) {
                        // A thrown exception counts as a failed request, falling back to the focus
                        // manager's directional search.
                        val moved = runCatching { tabFocusRequesters[target].requestFocus(); true }
                            .getOrDefault(false)
                        if (!moved) {
                            focusManager.moveFocus(
                                if (event.key == Key.DirectionRight) FocusDirection.Right else FocusDirection.Left
                            )
                        }
                    }
                    true
                }
            }
            Key.DirectionDown -> {
                topNavController.clear()
                // Only the first tab, when it is also selected, consumes Down and returns home;
                // otherwise false lets normal focus search move down.
                if (selectedIndex == 0 && index == 0) {
                    onReturnHome()
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
