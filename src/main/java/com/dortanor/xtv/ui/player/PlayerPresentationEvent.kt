/*
 * Inputs that drive the player's presentation: showing or hiding the HUD, moving focus, opening a
 * layer from a control, going back, seek previews and their cancellation, new requests and errors.
 */
package com.dortanor.xtv.ui.player

internal sealed interface PlayerPresentationEvent {
    data object Reveal : PlayerPresentationEvent
    data object Hide : PlayerPresentationEvent
    data class Focus(val control: PlayerFocus) : PlayerPresentationEvent
    data class Open(val layer: PlayerLayer, val origin: PlayerFocus) : PlayerPresentationEvent
    data object Back : PlayerPresentationEvent
    data class Preview(val positionMs: Long) : PlayerPresentationEvent
    data object CancelPreview : PlayerPresentationEvent
    data object NewRequest : PlayerPresentationEvent
    data object Error : PlayerPresentationEvent
}
