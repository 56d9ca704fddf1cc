/*
 * Holds the fixed genre list a profile can mark, and enforces the selection cap through toggle,
 * which builds a new list and never changes its input.
 */
package com.dortanor.xtv.data.profiles

/**
 * Los géneros base con los que el usuario marca sus preferencias de perfil.
 *
 * Máximo [MAX] marcados; el cupo lo impone la función [toggle], no la UI.
 */
object ProfileGenres {

    /** Tope de géneros marcables. */
    const val MAX: Int = 5

    /** Tope de caracteres del lema personalizado de un perfil. */
    const val MAX_TAGLINE: Int = 60

    val catalog: List<String> = listOf(
        "Acci\u00f3n", "Comedia", "Drama", "Terror",
        "Ciencia ficci\u00f3n", "Animaci\u00f3n", "Documental",
        "Deportes", "Noticias", "Infantil"
    )

    /**
     * Alterna [genre] sobre la selección actual imponiendo el tope [MAX]: marcar
     * otro más allá del máximo devuelve la misma lista; desmarcar siempre se
     * permite. Es una función pura sin estado.
     */
    fun toggle(current: List<String>, genre: String): List<String> = when {
        // Removal is checked first, so a full selection can still shrink: with five marked,
        // toggling a marked genre gives four.
        genre in current -> current - genre // desmarcar siempre permitido
        // Appends at the end and keeps the selection order; the genre is not checked against the
        // catalog.
        current.size < MAX -> current + genre
        else -> current // tope alcanzado: el toggle es un no-op
    }
}
