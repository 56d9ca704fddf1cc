/*
 * Turns filter keys into Spanish display labels and picks an emoji symbol for each key. The label
 * function checks prefixes in order (country, region, competition, date) and treats any other key
 * as a sport name. The symbol function tests case-insensitive substrings, so the first rule that
 * matches wins.
 */
package com.dortanor.xtv.ui.sports

import java.util.Locale

/**
 * Convierte las claves de filtrado del catálogo en textos legibles para la experiencia Sports TV.
 *
 * Soporta categorías de deporte como `sport:FOOTBALL`, filtros por país como `country:MX`,
 * filtros por región como `region:LATAM`, filtros por competencia como `competition:UEFA` y
 * filtros por fecha ISO como `date:AAAA-MM-DD`.
 *
 * @param key Clave interna del filtro (por ejemplo `sport:FOOTBALL`, `country:MX`, `region:LATAM`).
 * @return Etiqueta visible para el usuario.
 *
 * Ejemplos:
 * ```
 * sportsFilterLabel("country:MX") // "México"
 * sportsFilterLabel("sport:FOOTBALL") // "Fútbol"
 * sportsFilterLabel("region:LATAM") // "Latinoamérica"
 * sportsFilterLabel("competition:UEFA") // "UEFA"
 * ```
 */
fun sportsFilterLabel(key: String): String {
  if (key.startsWith("country:")) {
    val code = key.substringAfter(':')
      .uppercase(Locale.ROOT)
    // Only two-letter codes are looked up, so "country:MEX" or a bare "country:" shows the generic
    // "País".
    if (!code.matches(Regex("[A-Z]{2}"))) return "País"

    // The code becomes the region of a locale with no language, and its country name is rendered
    // in Mexican Spanish.
    val spanishMexico = Locale.forLanguageTag("es-MX")
    val name = Locale.Builder()
      .setRegion(code)
      .build()
      .getDisplayCountry(spanishMexico)

    // Capitalises the first letter in case the display name starts in lower case.
    return name.replaceFirstChar { char ->
      char.titlecase(spanishMexico)
    }
  }

  if (key.startsWith("region:")) {
    // Exact, case-sensitive match, so "region:latam" falls through to "Región".
    return when (key.substringAfter(':')) {
      "LATAM" -> "Latinoamérica"
      "MX" -> "México"
      "WORLD" -> "Internacionales"
      else -> "Región"
    }
  }

  if (key.startsWith("competition:")) {
    // Returns the raw value after the colon, unchanged.
    return key.substringAfter(':')
  }

  if (key.startsWith("date:")) {
    val value = key.substringAfter(':')

    // Today and tomorrow are ISO yyyy-MM-dd strings in Mexico City time, so only values in that
    // exact format can become "Hoy" or "Mañana".
    val today = java.time.LocalDate
      .now(java.time.ZoneId.of("America/Mexico_City"))
      .toString()

    val tomorrow = java.time.LocalDate
      .now(java.time.ZoneId.of("America/Mexico_City"))
      .plusDays(1)
      .toString()

    // Any other date, or a differently formatted one, is shown as the raw text after the colon.
    return when (value) {
      today -> "Hoy"
      tomorrow -> "Mañana"
      else -> key.substringAfter(':')
    }
  }

  // A key without "sport:" keeps the whole key, so "TENNIS" and "sport:tennis" both reach the
  // table as "TENNIS".
  val sport = key
    .substringAfter("sport:", key)
    .uppercase(Locale.ROOT)

  // Unknown sports become sentence case with spaces, so "sport:WATER_POLO" gives "Water polo".
  return when (sport) {
    "FOOTBALL" -> "Fútbol"
    "BASKETBALL" -> "Básquetbol"
    "BASEBALL" -> "Béisbol"
    "TENNIS" -> "Tenis"
    "VOLLEYBALL" -> "Voleibol"
    "HOCKEY" -> "Hockey"
    "AMERICAN_FOOTBALL" -> "NFL"
    "MOTORSPORT" -> "Automovilismo"
    "MMA_BOXING" -> "Combates"

    else -> sport
      .replace('_', ' ')
      .lowercase(Locale.ROOT)
      .replaceFirstChar { char ->
        char.titlecase(Locale("es", "MX"))
      }
  }
}

/**
 * Asigna un símbolo ASCII/Unicode simple según el tipo de filtro deportivo.
 *
 * Este símbolo se usa en los filtros para reforzar visualmente la categoría.
 *
 * @param key Clave interna del filtro (ejemplo: `sport:FOOTBALL`).
 * @return Símbolo representativo (ejemplo: `⚽`).
 *
 * Ejemplos:
 * ```
 * sportsFilterSymbol("sport:FOOTBALL") // "⚽"
 * sportsFilterSymbol("sport:BASKETBALL") // "🏀"
 * sportsFilterSymbol("sport:TENNIS") // "🎾"
 * sportsFilterSymbol("sport:UNKNOWN") // "✦"
 * ```
 */
fun sportsFilterSymbol(key: String): String = when {
  // Rules run top to bottom and match anywhere in the key, ignoring case, so
  // "sport:AMERICAN_FOOTBALL" is caught before the ⚽ rule.
  key.contains("american_football", true) -> "🏈"
  key.contains("football", true) ||
    key.contains("soccer", true) ||
    key.contains("futbol", true) -> "⚽"
  key.contains("basket", true) || key.contains("nba", true) -> "🏀"
  key.contains("baseball", true) || key.contains("beisbol", true) -> "⚾"
  key.contains("tennis", true) || key.contains("tenis", true) -> "🎾"
  // "MMA_BOXING" reaches this rule through both "box" and "mma".
  key.contains("fight", true) || key.contains("box", true) || key.contains("mma", true) -> "🥊"
  key.contains("motor", true) || key.contains("racing", true) || key.contains("f1", true) -> "🏎"
  else -> "✦"
}
