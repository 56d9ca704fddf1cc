/*
 * Pure decision helpers for the sports hero. sportsHeroAction picks the main button's action from
 * the featured event and channel, and sportsHeroCtaText maps that action to its button text.
 * sportsHeroLinkedChannel reports whether the featured channel belongs to the featured event. None
 * of them read Compose state, so they can be called and tested directly.
 */
package com.dortanor.xtv.ui.sports

import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto

/**
 * Determina la acción contextual del CTA principal del Hero de Sports TV.
 *
 * El objetivo de esta función es decidir, de forma pura y sin depender de Compose,
 * qué tipo de acción debe mostrarse en el CTA principal según el estado del evento
 * destacado y del canal destacado.
 *
 * Prioridades definidas:
 *
 * - Si el evento está en vivo (`LIVE`), está marcado como reproducible (`playable`)
 *   y tiene un canal vinculado (`liveChannelId`) válido, se retorna [SportsHeroAction.WATCH_EVENT].
 *
 * - Si no existe evento destacado pero sí un canal destacado, se retorna
 *   [SportsHeroAction.WATCH_CHANNEL].
 *
 * - Si el evento no está listo para reproducirse pero aún existe, se retorna
 *   [SportsHeroAction.EVENT_DETAILS] para permitir al usuario consultar información
 *   del evento sin intentar reproducir contenido no disponible.
 *
 * - Si no existen evento ni canal destacado, se retorna [SportsHeroAction.NO_ACTION].
 *
 * @param event Evento deportivo destacado actualmente en el Hero.
 * @param channel Canal destacado actualmente en el Hero.
 * @return Acción que debe ejecutar el CTA principal.
 */
fun sportsHeroAction(
    event: SportsEventDto?,
    channel: SportsHomeChannelDto?
): SportsHeroAction {
    return when {
        // Checks run in order, so any event outranks a channel. A LIVE, playable event with a
        // channel id gives WATCH_EVENT even when channel is null, and a non-LIVE event with a
        // channel present still gives EVENT_DETAILS. The state comparison is case-sensitive, so
        // "live" does not count.
        event?.state == "LIVE" &&
                event.playable &&
                !event.liveChannelId.isNullOrBlank() ->
            SportsHeroAction.WATCH_EVENT

        event != null ->
            SportsHeroAction.EVENT_DETAILS

        channel != null ->
            SportsHeroAction.WATCH_CHANNEL

        else ->
            SportsHeroAction.NO_ACTION
    }
}

/**
 * Indica si el canal destacado corresponde al evento destacado.
 *
 * Sin canal no hay vínculo; sin evento, el canal se considera vinculado.
 * Con ambos, el `liveChannelId` del evento debe coincidir con el id del canal.
 */
fun sportsHeroLinkedChannel(
    event: SportsEventDto?,
    channel: SportsHomeChannelDto?
): Boolean {
    if (channel == null) return false
    if (event == null) return true
    // A blank liveChannelId never links, even when channel.id is blank as well.
    return !event.liveChannelId.isNullOrBlank() && event.liveChannelId == channel.id
}

/**
 * Texto del CTA principal para cada acción.
 */
fun sportsHeroCtaText(action: SportsHeroAction): String {
    // The when is exhaustive over the enum, so adding a SportsHeroAction value fails compilation
    // until it gets text here.
    return when (action) {
        SportsHeroAction.WATCH_EVENT -> "▶  VER AHORA"
        SportsHeroAction.EVENT_DETAILS -> "VER DETALLES"
        SportsHeroAction.WATCH_CHANNEL -> "▶  VER CANAL"
        SportsHeroAction.NO_ACTION -> "Sin señales"
    }
}
