/*
 * Turns the current player state into a handoff request, sends it through the registered receiver
 * and maps each send outcome to a short user message. Until a receiver is set, every call returns
 * the unavailable message. A ChooseTarget outcome leads to one retry aimed at the first mobile
 * target.
 */
package com.dortanor.xtv.data.profiles

import com.dortanor.xtv.data.network.HandoffSendRequest
import com.dortanor.xtv.data.network.HandoffTargetDto
import com.dortanor.xtv.player.PlayerUiState

/**
 * Puente GLOBAL para enviar lo que se está viendo al móvil desde cualquier
 * pantalla que tenga un reproductor. Se registra un [receiver]; cualquier
 * escucha llama [sendCurrent] con el estado actual del reproductor.
 */
object HandoffSendBridge {

    /**
     * Volatile, so a receiver set on one thread is seen by coroutines calling sendCurrent from
     * another.
     */
    @Volatile
    var receiver: HandoffReceiver? = null

    /**
     * Construye el request desde [state] y envía. Devuelve un mensaje breve para
     * mostrar al usuario. Si hay que elegir destino, elige el primer móvil.
     */
    suspend fun sendCurrent(state: PlayerUiState): String {
        val r = receiver ?: return "Enviar al móvil no está disponible."
        // A null request means nothing sendable is playing, so the method returns before any send
        // is attempted.
        val request = HandoffPolicy.sendRequestFor(
            state.domain.name, state.contentId, state.seriesId, state.playingChannelId,
            state.currentPositionMs,
        ) ?: return "No hay nada reproduciéndose para enviar."
        return when (val out = r.sendToMobile(request)) {
            is HandoffReceiver.SendOutcome.Sent -> when {
                // Delivered is checked before online, so a send that is both reports opening
                // rather than merely sent.
                out.delivered -> "Abriendo en tu móvil"
                out.online -> "Enviado a tu móvil"
                else -> "Tu móvil no está conectado. Se abrirá si abres XTV en 2 minutos."
            }
            HandoffReceiver.SendOutcome.NoMobile -> "No hay un móvil vinculado a tu cuenta."
            HandoffReceiver.SendOutcome.ChooseTarget -> {
                // Conveniencia en el emisor: envía al primer móvil vinculado del usuario.
                val first = r.mobileTargets().firstOrNull()
                    ?: return "No se pudo enviar al móvil."
                // Only the target changes and the content and position are kept. Any non-Sent
                // result of this retry collapses into the generic failure message.
                val retry = request.copy(targetDeviceId = first.id)
                when (r.sendToMobile(retry)) {
                    is HandoffReceiver.SendOutcome.Sent ->
                        "Enviado a ${first.name.ifBlank { "tu móvil" }}"
                    else -> "No se pudo enviar al móvil."
                }
            }
            HandoffReceiver.SendOutcome.Failed -> "No se pudo enviar al móvil."
        }
    }
}
