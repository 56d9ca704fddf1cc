/*
 * Judges provider check responses without shared state: sameOrigin tests a redirect target,
 * classify maps a response to a label, and retryMs turns that label into a wait.
 */
package com.dortanor.xtv.data.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object ProviderCheckPolicy {
    /**
     * Vrai si [location] (absolue, ou relative à [requestUrl]) a le même schéma, hôte et port
     * que [requestUrl].
     */
    fun sameOrigin(requestUrl: String, location: String?): Boolean {
        if (location.isNullOrBlank()) return false
        val req = requestUrl.toHttpUrlOrNull() ?: return false
        // Relative locations resolve against the request URL; input that parses neither way fails
        // the check.
        val target = location.toHttpUrlOrNull() ?: req.resolve(location) ?: return false
        return req.scheme == target.scheme &&
            req.host.equals(target.host, ignoreCase = true) &&
            req.port == target.port
    }

    fun classify(httpCode: Int, contentType: String?, body: String): String {
        val trimmed = body.trim()
        // HTML is tested first, so a 302 with an HTML body is labeled HTML, not REDIRECT.
        if (contentType?.contains("html", ignoreCase = true) == true || trimmed.startsWith("<")) {
            return "HTML"
        }
        if (body.contains("FORCED_COUNTRY")) return "FORCED_COUNTRY"
        if (httpCode in 300..399) return "REDIRECT"
        return "UNREACHABLE"
    }

    /** Délai exponentiel (2, 4, 8 min…) plafonné à 15 min pour UNREACHABLE ; 15 min sinon. */
    fun retryMs(status: String, unreachableStreak: Int): Long =
        if (status == "UNREACHABLE") {
            (120_000L shl (unreachableStreak.coerceIn(1, 4) - 1)).coerceAtMost(15 * 60_000L)
        } else {
            // Streaks below 1 count as 1 (2 min); 4 or more give 16 min, capped at 15.
            15 * 60_000L
        }
}
