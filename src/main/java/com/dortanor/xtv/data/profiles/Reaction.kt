/*
 * Plain string constants for the two reactions a profile can give.
 */
package com.dortanor.xtv.data.profiles

/**
 * Reacción de un perfil a un título: pulgar arriba (`LIKE`) o abajo (`DISLIKE`).
 */
object Reaction {
    const val LIKE = "LIKE"
    const val DISLIKE = "DISLIKE"
}
