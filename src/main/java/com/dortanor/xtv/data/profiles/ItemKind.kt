/*
 * String constants naming the kinds of entries in the local profile cache.
 */
package com.dortanor.xtv.data.profiles

/** Tipos de elemento en la caché local de perfiles. */
object ItemKind {
    const val FAVORITE = "FAVORITE"
    const val HISTORY = "HISTORY"
    const val SEARCH = "SEARCH"
    const val REACTION = "REACTION"
}
