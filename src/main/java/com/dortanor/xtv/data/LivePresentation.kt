/*
 * Holds a cleaned live name with optional tags; metadata joins the present context, region and
 * quality with dots.
 */
package com.dortanor.xtv.data

import com.dortanor.xtv.data.network.LiveEpgProgramDto

data class LivePresentation(
    val name: String,
    val region: String? = null,
    val quality: String? = null,
    val context: String? = null,
) {
    val metadata: String
        get() = listOfNotNull(context, region, quality).joinToString(" · ")
}

fun String.livePresentation(): LivePresentation {
    val stripped = readableMetadata(this).replace(LiveNamePatterns.pipes, "|")
    val afterLeadingRegion = LiveNamePatterns.region.find(stripped)?.let { stripped.removeRange(it.range).trim() } ?: stripped
    val afterTrailingQuality = LiveNamePatterns.quality.find(afterLeadingRegion)?.let {
        afterLeadingRegion.removeRange(it.range).trim().trimEnd(*charArrayOf()).trim()
    } ?: afterLeadingRegion
    val event = LiveNamePatterns.event.find(afterTrailingQuality)?.let { match ->
        listOf(match.groupValues[1].trim(), match.groupValues[2].trim(), match.groupValues[3].trim())
            .filter { it.isNotBlank() }
            .joinToString("") to match.groupValues[4].trim()
    }

    val name = event?.second ?: afterTrailingQuality

    return LivePresentation(
        name = name.ifBlank { stripped },
        region = LiveNamePatterns.region.find(stripped)?.groupValues?.drop(1)
            ?.firstOrNull { it.isNotBlank() }
            ?.uppercase(),
        quality = LiveNamePatterns.quality.find(afterLeadingRegion)?.groupValues?.drop(1)
            ?.firstOrNull { it.isNotBlank() }
            ?.uppercase(),
        context = event?.first,
    )
}

fun Title.normalizedLive(): Title {
    if (kind != "live") return this
    val presentation = (sourceTitle ?: title).livePresentation()
    return copy(
        title = presentation.name,
        tagline = readableMetadata(tagline).ifBlank { presentation.metadata },
        overview = readableMetadata(overview),
        poster = artworkUrl(poster).orEmpty(),
        badge = badge ?: presentation.region,
        sourceTitle = sourceTitle ?: title.takeIf { it != presentation.name },
        quality = quality ?: presentation.quality,
    )
}

fun LiveEpgProgramDto.normalizedEpg() =
    copy(
        title = readableMetadata(title),
        description = description?.let(::readableMetadata),
    )

fun String.liveCategoryName(): String {
    var stripped = readableMetadata(this)
        .replace(LiveCategoryPatterns.edges, "")
        .replace(LiveCategoryPatterns.separators, "")
        .replace(LiveCategoryPatterns.whitespace, " ")
        .trim()
    val categories = mapOf(
        "ALL" to "Todos los canales",
        "ALL CHANNELS" to "Todos los canales",
        "TODOS" to "Todos los canales",
        "SPORTS" to "Deportes",
        "DEPORTES" to "Deportes",
        "NEWS" to "Noticias",
        "NOTICIAS" to "Noticias",
        "MOVIES" to "Cine",
        "PELICULAS" to "Cine",
        "" to "Cine",
        "KIDS" to "Infantiles",
        "INFANTIL" to "Infantiles",
        "MUSIC" to "Música",
        "MUSICA" to "Música",
        "MÚSICA" to "Música",
        "ENTERTAINMENT" to "Entretenimiento",
        "DOCUMENTARIES" to "Documentales",
        "DOCUMENTALES" to "Documentales",
        "MEXICO" to "México",
        "MÉXICO" to "México",
        "" to "Estados Unidos",
        "" to "Estados Unidos",
        "" to "España",
        "ESPANA" to "España",
    )
    val countries = mapOf(
        "" to "México",
        "" to "Estados Unidos",
        "" to "Estados Unidos",
        "" to "España",
        "" to "Argentina",
        "" to "Colombia",
        "" to "Chile",
        "" to "",
        "" to "Ecuador",
        "" to "Venezuela",
        "" to "Rep. Dominicana",
        "" to "Reino Unido",
        "" to "Canadá",
        "" to "Brasil",
    )
    // A recognised country prefix is removed from the name and appended after it.
    val prefix = LiveCategoryPatterns.prefix.find(stripped)?.let { match ->
        countries[match.groupValues[1].uppercase()]?.also { stripped = stripped.removeRange(match.range).trim() }
    }
    val months = mapOf("ENERO" to "", "FEBRERO" to "", "MARZO" to "", "ABRIL" to "", "MAYO" to "may", "JUNIO" to "", "JULIO" to "", "AGOSTO" to "", "SEPTIEMBRE" to "", "OCTUBRE" to "", "NOVIEMBRE" to "", "DICIEMBRE" to "")
    // A recognised date is removed from the name and appended as "day month".
    val date = LiveCategoryPatterns.date.find(stripped)?.let { match ->
        months[match.groupValues[2].uppercase()]?.let { month ->
            (match.groupValues[1] + " " + month).also { stripped = stripped.removeRange(match.range).trim() }
        }
    }
    val lowercaseWords = setOf("", "", "", "", "", "", "", "", "", "")
    val acronymKeys = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
    val edited = categories[stripped.uppercase()] ?: stripped.split(" ").mapIndexed { index, value ->
        val clean = value.trim(*charArrayOf())
        val key = clean.uppercase()
        val word = when (key) {
            "MUSICA" -> "música"
            "PELICULAS" -> "películas"
            "" -> ""
            else -> clean.lowercase()
        }
        val replacement = when {
            key in acronymKeys -> key
            word in lowercaseWords && index > 0 -> word
            key == "" && index > 0 -> ""
            clean.any(Char::isLowerCase) && index == 0 -> clean.replaceFirstChar { it.titlecase() }
            clean.any(Char::isLowerCase) -> clean
            else -> word.replaceFirstChar { it.titlecase() }
        }
        value.replace(clean, replacement)
    }.joinToString(" ")

    return listOfNotNull(
        edited.takeIf(String::isNotBlank),
        prefix,
        date,
    ).joinToString("")
        .ifBlank { "Sin categoría" }
}
