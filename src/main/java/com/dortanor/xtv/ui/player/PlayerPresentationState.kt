/*
 * Immutable presentation snapshot: the shown layer, the layer and focus to return to, the focused
 * control, an optional seek preview position and an interaction counter.
 */
package com.dortanor.xtv.ui.player

internal data class PlayerPresentationState(
    val layer: PlayerLayer = PlayerLayer.HUD,
    val returnLayer: PlayerLayer = PlayerLayer.HUD,
    val originFocus: PlayerFocus = PlayerFocus.ROOT,
    val focusedControl: PlayerFocus = PlayerFocus.ROOT,
    val previewPositionMs: Long? = null,
    val interaction: Int = 0,
) {
    val hudVisible: Boolean get() = layer != PlayerLayer.CLEAN && layer != PlayerLayer.ERROR
    /**
     * While the context menu is open, the tray shows the layer beneath it. For example,
     * CONTEXT_MENU with returnLayer HUD yields HUD.
     */
    val trayLayer: PlayerLayer get() = if (layer == PlayerLayer.CONTEXT_MENU) returnLayer else layer
}
