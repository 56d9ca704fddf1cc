/*
 * Turns select-key down and up events into SHORT or LONG presses. The first key repeat reports
 * LONG at once, and the release then yields NONE. Otherwise the hold time is compared with
 * thresholdMs. reset drops an unfinished press.
 */
package com.dortanor.xtv.ui.home

class HomeSelectGesture(
    private val thresholdMs: Long = 500L,
) {
    enum class Action { NONE, SHORT, LONG }

    private var downAt: Long? = null
    private var opened: Boolean = false

    fun reset() {
        downAt = null
        opened = false
    }

    fun down(now: Long, repeated: Boolean): Action {
        // Only the first down of a press records the start time, so later repeats keep it.
        if (downAt == null) {
            downAt = now
            opened = false
        }
        if (repeated && !opened) {
            opened = true
            return Action.LONG
        }
        return Action.NONE
    }

    fun up(now: Long): Action {
        val start = downAt ?: return Action.NONE
        downAt = null
        // A key repeat already reported LONG for this press.
        if (opened) {
            opened = false
            return Action.NONE
        }
        // With the 500 ms default, down at 1000 and up at 1600 gives LONG, and up at 1300 gives
        // SHORT.
        return if (now - start >= thresholdMs) Action.LONG else Action.SHORT
    }
}
