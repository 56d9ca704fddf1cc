/*
 * Gathers fixed event names and three logging helpers that all write under one tag, so a single
 * logcat filter shows profile, unlock and continuity traces together. Each helper puts the name
 * first, followed by details that differ per helper.
 */
package com.dortanor.xtv.data.profiles

import android.util.Log

/**
 * Trace event names and logging helpers for profile activation, adult and
 * parental unlock, and continuity. Events are logged under the `XTV_TRACE` tag.
 */
object XtvTrace {
    /**
     * Each constant's value is spelled exactly like its identifier, so the logged text can be
     * searched for by the constant's name.
     */
    const val PROFILES_NOT_ENABLED = "PROFILES_NOT_ENABLED"
    const val PROFILE_ACTIVATED = "PROFILE_ACTIVATED"
    const val CONTINUITY_HYDRATE = "CONTINUITY_HYDRATE"
    const val CONTINUITY_QUEUED = "CONTINUITY_QUEUED"
    const val CONTINUITY_PROGRESS = "CONTINUITY_PROGRESS"
    const val CONTINUITY_FLUSH = "CONTINUITY_FLUSH"
    const val ADULT_PIN_REJECTED = "ADULT_PIN_REJECTED"
    const val ADULT_PIN_LOCKED = "ADULT_PIN_LOCKED"
    const val ADULT_UNLOCK = "ADULT_UNLOCK"
    const val PARENTAL_UNLOCK = "PARENTAL_UNLOCK"

    /** Emits a structural event; a missing profile or content id is logged as "-". */
    fun event(name: String, profileId: String?, contentId: String? = null) {
        // For example, event(PROFILE_ACTIVATED, "p1") logs "PROFILE_ACTIVATED profile=p1
        // content=-".
        Log.i("XTV_TRACE", "$name profile=${profileId ?: "-"} content=${contentId ?: "-"}")
    }

    /** Emits an event with a free-form detail string. */
    fun note(name: String, detail: String) {
        // The detail is appended as given after one space, with no placeholder substitution.
        Log.i("XTV_TRACE", "$name $detail")
    }

    /** Emits a failure event. */
    fun failed(name: String, t: Throwable) {
        // Only the exception class name; never message text.
        Log.w("XTV_TRACE", "$name failed type=${t::class.java.simpleName}")
    }
}
