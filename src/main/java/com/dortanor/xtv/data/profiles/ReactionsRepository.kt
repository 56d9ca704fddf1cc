/*
 * Keeps one LIKE or DISLIKE per profile, catalog and content in a local store, mirrors every local
 * change to the profile items repository, and merges remote reaction items back in. react reads
 * the current state, then toggles it off or replaces it, stamps it with the clock and mirrors the
 * result. pull lists the remote items, passes each through applyRemote, and counts the local
 * writes. The catalog is uppercased on every path so that keys match.
 */
package com.dortanor.xtv.data.profiles

import com.dortanor.xtv.data.network.ProfileItemDto

/**
 * Reacciones — mapa clave→(estado, atMs) con TOGGLE por botón: el MISMO botón quita;
 * el otro reemplaza.
 */
class ReactionsRepository(
    private val items: ProfileItemsRepository,
    private val store: ReactionStore,
    private val profileProvider: () -> String?,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // A null or blank profile falls back to "-", so all calls without a profile share one key
    // space.
    private fun profile() = profileProvider().orEmpty().ifBlank { "-" }

    suspend fun state(catalog: String, contentId: String): String? =
        store.get(profile(), catalog.uppercase(), contentId)?.state

    /**
     * @return estado resultante (null = aplicó el toggle-off).
     */
    suspend fun react(catalog: String, contentId: String, tapped: String): String? {
        require(tapped == "LIKE" || tapped == "DISLIKE") { "reacción inválida" }
        val cat = catalog.uppercase()
        val current = store.get(profile(), cat, contentId)?.state
        // If the current state is LIKE, tapping LIKE gives null (removed); if the current state is
        // DISLIKE, tapping LIKE gives LIKE.
        val next = if (current == tapped) null else tapped                 // toggle por botón
        store.put(profile(), cat, contentId, next?.let { StoredReaction(it, clock()) })
        items.mirror("REACTION", cat, contentId, deleted = next == null, state = next)
        return next
    }

    /** Pull best-effort. */
    suspend fun pull(): Int {
        // A null list means nothing was pulled, and the method reports zero changes.
        val remote = items.listRemote("REACTION") ?: return 0
        var changed = 0
        for (it in remote) changed += applyRemote(it)
        return changed
    }

    private suspend fun applyRemote(it: ProfileItemDto): Int {
        val cat = it.catalog.uppercase()
        val ms = ContinuityPolicy.parseUpdatedAt(it.updatedAt)
        val local = store.get(profile(), cat, it.contentId)
        val remoteState = if (!it.deleted) it.state else null
        if (remoteState == null) {                                   // quitada remota: apagar SOLO si más nueva
            // A remote removal wins only with a strictly newer timestamp; a tie keeps the local
            // reaction.
            if (local != null && ms > local.atMs) { store.put(profile(), cat, it.contentId, null); return 1 }
            return 0
        }
        if (remoteState != "LIKE" && remoteState != "DISLIKE") return 0  // estado desconocido: ignorar
        // If local is LIKE at 100 and remote is DISLIKE at 200, the remote state is stored with
        // atMs 200 and 1 is returned; if the remote is at 100, nothing changes.
        if (local == null || ms > local.atMs) {
            // A newer remote with the same state leaves the older local timestamp in place.
            if (local?.state == remoteState) return 0                // mismo estado: nada que cambiar
            store.put(profile(), cat, it.contentId, StoredReaction(remoteState, ms)); return 1
        }
        return 0                                                     // LWW: local gana
    }
}
