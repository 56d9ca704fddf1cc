/*
 * Stores one reaction per profile, catalog and content as a "state|atMs" string in private
 * SharedPreferences. get parses that string back, and put either writes it or deletes it.
 */
package com.dortanor.xtv.data.profiles

import android.content.Context
import android.content.SharedPreferences

/**
 * Implementación SharedPreferences de [ReactionStore]: una entrada "estado|atMs" por
 * (perfil|catalog|contentId).
 */
class PrefsReactionStore(
    context: Context,
    name: String = "xtv_reactions",
) : ReactionStore {
    private val prefs = context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun key(profileId: String, catalog: String, contentId: String) =
        "$profileId|$catalog|$contentId"

    override suspend fun get(profileId: String, catalog: String, contentId: String): StoredReaction? {
        val raw = prefs.getString(key(profileId, catalog, contentId), null) ?: return null
        // For example, "LIKE|1700" splits into the state "LIKE" and the time 1700.
        val state = raw.substringBefore('|')
        // With no separator the default "" fails toLongOrNull, and a non-numeric time also reads
        // as null.
        val at = raw.substringAfter('|', "").toLongOrNull() ?: return null
        // Only LIKE and DISLIKE are accepted, so any other stored state reads as no reaction.
        if (state != LIKE && state != DISLIKE) return null
        return StoredReaction(state, at)
    }

    override suspend fun put(
        profileId: String,
        catalog: String,
        contentId: String,
        value: StoredReaction?,
    ) {
        prefs.edit().apply {
            // A null value removes the stored reaction instead of writing one.
            if (value == null) {
                remove(key(profileId, catalog, contentId))
            } else {
                putString(key(profileId, catalog, contentId), "${value.state}|${value.atMs}")
            }
        }.apply()
    }

    companion object {
        private const val LIKE = "LIKE"
        private const val DISLIKE = "DISLIKE"
    }
}
