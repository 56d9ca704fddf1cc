package com.dortanor.xtv.data.profiles

/**
 * Almacén de reacciones por título: get/put, sin lógica.
 */
interface ReactionStore {
    /** Reacción del perfil a (catalog, contentId); null = sin reacción. */
    suspend fun get(profileId: String, catalog: String, contentId: String): StoredReaction?

    /** Guarda el estado de la reacción del título. */
    suspend fun put(profileId: String, catalog: String, contentId: String, value: StoredReaction?)
}
