/*
 * Actions that a remote key press resolves to.
 */
package com.dortanor.xtv.ui.player

internal enum class PlayerRemoteAction {
    CHILD,
    CONSUME,
    TOGGLE,
    BACK,
    TIMELINE,
    PREVIEW_BACK,
    PREVIEW_FORWARD,
    CONTROLS,
    EXPLORE,
    PREVIOUS,
    NEXT,
}
