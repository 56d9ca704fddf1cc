/*
 * Holds fixed in-memory demo data that is built once, the first time the object is accessed, and
 * is never changed afterwards because every property is a read-only List or Map. The base
 * collections come first: movies, series, channels, an EPG map keyed by channel id, and sports
 * events. The derived collections (continueWatching, favorites, sportsChannels) reuse entries from
 * those base lists. Kotlin runs object property initializers in the order they are written, so the
 * base lists must stay above anything that indexes or filters them.
 */
package com.dortanor.xtv.ui

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.local.ChannelEntity

/**
 * Catálogo demo local.
 * Proporciona películas, series, canales en vivo, un EPG de “ahora” y eventos deportivos.
 */
object DemoCatalog {

    /**
     * The Title constructor is called with positional arguments, so each argument's meaning
     * depends on its position. Every id here is unique and starts with "mov-". continueWatching
     * and favorites read this list by index, so reordering it changes which titles they show.
     */
    val movies: List<Title> = listOf(
        Title(
            "mov-1",
            "movie",
            "Horizonte de Fuego",
            "Ciencia Ficción · 4K UHD · HDR10+",
            "En un futuro post-apocalíptico, la última tripulación de exploración desciende sobre el núcleo planetario para salvar a la humanidad.",
            2026
        ),
        Title(
            "mov-2",
            "movie",
            "La Última Frontera",
            "Acción · Dolby Atmos · 16+",
            "Un escuadrón especial queda atrapado detrás de líneas enemigas en una misión de rescate en el Ártico profundo.",
            2025
        ),
        Title(
            "mov-3",
            "movie",
            "Código Nocturno",
            "Thriller · 4K · 18+",
            "Un detective cibernético descubre una conspiración global que manipula las redes eléctricas de las principales metrópolis.",
            2025
        ),
        Title(
            "mov-4",
            "movie",
            "Mareas Profundas",
            "Aventura · HDR · ATP",
            "Una expedición científica en la Fosa de las Marianas encuentra un ecosistema bioluminiscente jamás documentado.",
            2024
        ),
        Title(
            "mov-5",
            "movie",
            "El Origen de la Niebla",
            "Misterio · 4K UHD · 16+",
            "Un pueblo montañoso queda aislado del resto del mundo cuando una extraña bruma altera la física local.",
            2025
        ),
        Title(
            "mov-6",
            "movie",
            "Ciudad de Cristal",
            "Drama · Dolby Vision · 14+",
            "La lucha de dos dinastías de arquitectos que compiten por diseñar la primera megaciudad flotante.",
            2024
        ),
        Title(
            "mov-7",
            "movie",
            "Planeta Silencioso",
            "Ciencia Ficción · 4K UHD · 12+",
            "Los primeros colonos de Próxima Centauri enfrentan un enigma biológico que se comunica mediante resonancia magnética.",
            2026
        ),
        Title(
            "mov-8",
            "movie",
            "Vértigo Cero",
            "Acción extrema · 4K · 16+",
            "Un piloto acrobático es reclutado para infiltrarse en un complejo orbital automatizado fuera de control.",
            2023
        )
    )

    /**
     * Same layout as movies, with ids prefixed "ser-" so they never collide with movie ids.
     * series[0] is reused by continueWatching and favorites.
     */
    val series: List<Title> = listOf(
        Title(
            "ser-1",
            "series",
            "Distrito Central",
            "Policial · Temporada 3 · 4K",
            "La unidad contra el crimen organizado desentraña los hilos que unen al sindicato portuario con el congreso federal.",
            2026
        ),
        Title(
            "ser-2",
            "series",
            "Crónicas del Cosmos",
            "Documental · 8 Episodios · 4K UHD",
            "Un viaje cinematográfico guiado por astrofísicos sobre los nacimientos de agujeros negros y galaxias primigenias.",
            2025
        ),
        Title(
            "ser-3",
            "series",
            "Código Cero",
            "Tecno-Thriller · Temporada 1 · 16+",
            "Un equipo de hackers éticos compite contra reloj para evitar el colapso del sistema bancario interbancario.",
            2025
        ),
        Title(
            "ser-4",
            "series",
            "Reinos de Hielo",
            "Fantasía Épica · Temporada 2 · 18+",
            "Cuatro linajes guerreros compiten por el dominio de los pasos boreales antes del invierno milenario.",
            2024
        ),
        Title(
            "ser-5",
            "series",
            "La Frontera Invisible",
            "Espionaje · Temporada 2 · 16+",
            "Agentes encubiertos en Berlín y Praga durante las tensiones energéticas de la Europa contemporánea.",
            2024
        ),
        Title(
            "ser-6",
            "series",
            "Metrópolis 2099",
            "Cyberpunk · Temporada 1 · 4K",
            "En una megalópolis vertical, los ciudadanos del nivel inferior descubren un portal hacia la antigua atmósfera terrestre.",
            2026
        )
    )

    /**
     * Each id is a string from "101" to "110", and those ids are the keys used by channelEpg. The
     * third argument is null for every channel. The fourth argument is a lowercase category string
     * compared exactly, so "sports" matches and "Sports" would not.
     */
    val channels: List<ChannelEntity> = listOf(
        ChannelEntity("101", "XTV Deportes HD", null, "sports"),
        ChannelEntity("102", "Estadio 1 4K", null, "sports"),
        ChannelEntity("103", "Cine Premier HD", null, "movies"),
        ChannelEntity("104", "Cinema Action", null, "movies"),
        ChannelEntity("105", "Noticias 24/7", null, "news"),
        ChannelEntity("106", "Mundo Documental HD", null, "documentary"),
        ChannelEntity("107", "Arena Fútbol Live", null, "sports"),
        ChannelEntity("108", "Series Max HD", null, "series"),
        ChannelEntity("109", "Música Urbana Live", null, "music"),
        ChannelEntity("110", "Kids Universe HD", null, "kids")
    )

    /**
     * A lookup by channel id, for example channelEpg["103"], returns that channel's current
     * program. An id that is not present returns null, so callers must handle a missing entry.
     * progress is a fraction between 0 and 1 (0.40f means 40%). timeSlot is display text only and
     * is never parsed here, which is why "21:30 - 01:00" can cross midnight without causing any
     * error.
     */
    val channelEpg: Map<String, DemoEpgProgram> = mapOf(
        "101" to DemoEpgProgram("Gran Final: Real Madrid vs Barcelona", "20:00 - 22:30", 0.65f),
        "102" to DemoEpgProgram("Fórmula 1: Gran Premio de Silverstone", "19:00 - 21:00", 0.80f),
        "103" to DemoEpgProgram("Inception · El Origen", "21:00 - 23:30", 0.40f),
        "104" to DemoEpgProgram("Misión Imposible: Sentencia Mortal", "20:30 - 23:00", 0.55f),
        "105" to DemoEpgProgram("Panorama Central de la Noche", "21:00 - 22:00", 0.35f),
        "106" to DemoEpgProgram("Planeta Tierra III: Mares Oceánicos", "20:00 - 21:30", 0.90f),
        "107" to DemoEpgProgram("Premier League: Arsenal vs Man City", "20:45 - 22:45", 0.50f),
        "108" to DemoEpgProgram("Succession: Temporada 4 Ep 3", "21:00 - 22:15", 0.25f),
        "109" to DemoEpgProgram("Festival Internacional de Rock", "21:30 - 01:00", 0.15f),
        "110" to DemoEpgProgram("El Viaje de Chihiro", "20:00 - 22:10", 0.70f)
    )

    /**
     * channel holds a channel's display text such as "XTV Deportes HD", not an id like "101". To
     * link an event to channels or channelEpg, the caller must match by that text. score and
     * status are free-form strings, for example "Vta 42/52" or "EN VIVO".
     */
    val sportsEvents: List<DemoSportsEvent> = listOf(
        DemoSportsEvent("sp-1", "Real Madrid vs FC Barcelona", "LaLiga EA Sports", "2 - 1", "72'", "XTV Deportes HD"),
        DemoSportsEvent("sp-2", "Arsenal vs Manchester City", "Premier League", "1 - 1", "54'", "Arena Fútbol Live"),
        DemoSportsEvent("sp-3", "Max Verstappen vs Lewis Hamilton", "Fórmula 1 · GP Silverstone", "Vta 42/52", "EN VIVO", "Estadio 1 4K"),
        DemoSportsEvent("sp-4", "LA Lakers vs Boston Celtics", "NBA Finals", "98 - 95", "4to Q", "XTV Deportes HD")
    )

    /**
     * Each Pair holds a Title together with a watched fraction from 0 to 1. The Title is the same
     * object stored in movies or series, not a copy. If movies or series ever became shorter, an
     * index such as movies[1] would throw while the object initializes, and the whole catalog
     * would fail to load.
     */
    val continueWatching: List<Pair<Title, Float>> = listOf(
        Pair(movies[0], 0.72f),
        Pair(series[0], 0.45f),
        Pair(movies[1], 0.88f)
    )

    /**
     * Entries share the same instances as the movies and series lists. Because movies[0] and
     * series[0] also appear in continueWatching, the same Title can show up in both collections.
     */
    val favorites: List<Title> = listOf(
        movies[0],
        series[0],
        movies[2]
    )

    /**
     * The filter runs once, when the object is created, and gives a fixed snapshot. It must stay
     * below channels, because an initializer placed earlier would see channels as null and throw.
     */
    val sportsChannels: List<ChannelEntity> = channels.filter { it.categoryId == "sports" }
}
