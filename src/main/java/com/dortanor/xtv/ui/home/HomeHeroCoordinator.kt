/*
 * Builds the ordered Home hero carousel from a HomeUiState: recovery first, then one resume,
 * campaigns, films, series and a live channel. Up to two event slides are inserted last, and
 * slides that repeat a key keep only their first occurrence.
 */
package com.dortanor.xtv.ui.home

object HomeHeroCoordinator {
    fun assemble(state: HomeUiState): List<HeroSlide> = buildList {
        state.recovery?.let {
            add(HeroSlide(it.item, "VOLVER A INTENTAR", "Reintentar", "Descartar", HeroActionType.RETRY_RECOVERY))
        }
        // Skips resumes whose display title is the untitled placeholder, so those never reach the
        // hero.
        state.resumes.firstOrNull { homeHeroDisplayTitle(it.media.title, false) != "Contenido sin título" }?.let {
            // Null progress adds no suffix; 90,000 ms left reads " · Quedan 2 min".
            val remaining = it.remainingMinutes?.let { min -> " · Quedan $min min" }.orEmpty()
            add(HeroSlide(it, "CONTINÚA TU HISTORIA$remaining", "Reanudar", "Ver ficha", HeroActionType.CONTINUE_VOD))
        }
        addAll(HomeXceProjection.campaignSlides(state.xceCampaigns, state.presentedCatalog, state.presentedLive).take(4))
        val eventSlides = HomeXceProjection.eventSlides(
            state.r02Events.filterNot { it.sportsEventId in emptySet<String>() },
            state.r02NowMillis,
        ).take(2)
        // Uses the editorial item only when there are no movies, and removes duplicate keys before
        // taking four so repeats don't fill slots.
        val films = state.presentedCatalog.filter { it.media.kind == "movie" }
            .ifEmpty { listOfNotNull(state.editorial) }
            .distinctBy { it.key }
        films.take(4).forEachIndexed { index, item ->
            add(HeroSlide(item, if (index == 0) "PELÍCULA DESTACADA" else "CINE PARA TI", "Ver ahora", "Más información", HeroActionType.PLAY_VOD))
        }
        val series = state.presentedCatalog.filter { it.media.kind == "series" }.distinctBy { it.key }
        series.take(3).forEachIndexed { index, item ->
            add(HeroSlide(item, if (index == 0) "SERIE DESTACADA" else "SERIES PARA TI", "Ver episodios", "Más información", HeroActionType.PLAY_VOD))
        }
        if (state.presentedLive.isNotEmpty()) add(HeroSlide(state.presentedLive.first(), "CANAL DESTACADO", "Ver en vivo", "Ver guía", HeroActionType.PLAY_LIVE))
        // Checked before the event slides are inserted, so events alone never prevent this
        // fallback slide.
        if (isEmpty()) state.presentedCatalog.firstOrNull()?.let {
            add(HeroSlide(it, "DESCUBRE XTV", "Ver ahora", "Más información", HeroActionType.PLAY_VOD))
        }
        // Intercala los eventos en las posiciones 2, 5, ... sin pasar del final de la lista
        eventSlides.forEachIndexed { offset, event -> add((offset * 3 + 2).coerceAtMost(size), event) }
    }.distinctBy { it.key }
}
