package com.dortanor.xtv.data.profiles

/** Reacción guardada: estado y momento (ms) en que se fijó. */
data class StoredReaction(val state: String, val atMs: Long)
